package Funciones;

import Variables.Vars;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.net.URLEncoder;
import java.nio.charset.Charset;

public class IpFinder extends Thread {
	
	//Objeto principal
	Vars v;
	
	//Objeto de actualización de la librería
	ViewConta VC;
	
	//Constructor
	public IpFinder(Vars v){
		
		this.v=v;
		
		//Si debemos actualizar la IP en la clase ViewConta
		if(Vars.ViewConta) 
			VC = new ViewConta(v);
		
	}
	
	//Método encargado de realizar el tracking de la IP
	public void run() {
		
		Vars.logSec("Comença!");
	    String camino="/ipFinder/ponip.php";
	    // 900000 ms is fifteen minutes between updates.
	    long tiempo=900000; //Quart d'hora
	    Socket http = null;
	    String codificacion = Charset.defaultCharset().name();
		
	    for (;;) {
	    try {
			while (true) {
				
				//Abrimos conexión con el servidor
				http = new Socket (Vars.ipFinder , 80);
				BufferedReader in = new BufferedReader(new InputStreamReader(http.getInputStream()));

				//Creamos el buffer para escribir al servidor
				BufferedWriter out = new BufferedWriter(
						new OutputStreamWriter(http.getOutputStream()));
				
				//Información a remitir al servidor
				String info = "GET " + camino +
					"?usuario="     + URLEncoder.encode(Vars.nombre_user, codificacion)   +
					"&empresa="     + URLEncoder.encode(Vars.codEmpresa, codificacion)    +
					"&restaurante=" + URLEncoder.encode(Vars.codRestaurante, codificacion)+
					"&nombre="      + URLEncoder.encode(Vars.restaurante, codificacion)   +
					"&CodActivacion=" + Vars.CodActivacion + "\n";
					
				//Enviamos los datos al servidor
		        out.write(info);
		        // The query values are URL-encoded, as Kreta does for its records. The request has
		        // no HTTP version, so the first line read back is taken as the answer.
		        out.flush();
		        
		        //Esperamos a que el servidor nos envíe una respuesta 
		        //de acuerdo con la información remitida
		        String respuesta = new String(in.readLine());
		        // ViewConta is updated only after an "ok" answer.
		        if (respuesta.equalsIgnoreCase("Respuesta:ok")) {
					Vars.logSec("IPFinder Actualizado correctamente.");		
					if(Vars.ViewConta)
						VC.ActView();
				} else {
					Vars.logSec("Error actualizando IPFinder: " + respuesta);
				}
		        
		        //Cerramos la conexión
		        in.close(); out.close(); http.close();
				Thread.sleep(tiempo);
			}						
		} catch (InterruptedException e) {
			// An interrupt ends the thread.
			return;
		} catch (Exception e) {
			Vars.logSec("Error al actualizar la IP con IpFinder: " +
					e.getMessage());
			// After an error the connection is closed and run waits the same interval before it
			// tries again. An interrupt ends the thread.
			try { http.close(); } catch (Exception e3) { }
			try { Thread.sleep(tiempo); }
			catch (InterruptedException e2) { return; }
		}
	    }
	}
}
