/*
 * Unless Vars.isStaticIp is "S", each run sends a bare GET for ip.php to port 80 of
 * Vars.myHostName and reads the reply through Http. When the first line does not report
 * disconnection, the second line gives Vars.mySecondIp and the task cancels itself; any exception
 * also closes the socket and cancels it.
 */
package Funciones;

import Variables.Vars;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.util.TimerTask;

public class FastComprovarConexion extends TimerTask{

	Vars v;
	String camino="/ViewOffice/ip.php";
	Socket http;
	BufferedReader in;
	BufferedWriter out;
	String estado;
	Http tracea;
	static int count=0;
	public static String ip;
	boolean conectat;
	public FastComprovarConexion(Vars v){ 
		this.v=v;
	}
	public String getIp(){
		return Vars.mySecondIp;
	}
	public void run(){
		if (Vars.isStaticIp.equalsIgnoreCase("S") == false) {
			try {
				http=new Socket(Vars.myHostName, 80);
				in=new BufferedReader(new InputStreamReader(http.getInputStream()));
				out=new BufferedWriter(new OutputStreamWriter(http.getOutputStream()));
				tracea=new Http(in,v);
				out.write("GET " + camino + "?host=" + Vars.myHostName + "\n");
				out.flush();
				conectat=tracea.busca();
				if (conectat) {
					Vars.estado=true;
					estado =tracea.busca("conectado");
					Vars.mySecondIp=estado.substring(estado.indexOf(':') + 1, estado.lastIndexOf(':'));
					this.cancel();
				}
				in.close();
				out.close();
				http.close();
			} catch (Exception e) {
				try { http.close(); } catch (Exception e2) { }
				this.cancel();
			}
		}
	}
}
