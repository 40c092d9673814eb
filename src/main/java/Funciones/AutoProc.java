package Funciones;

import Variables.Vars;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.util.TimerTask;

public class AutoProc extends TimerTask{
	
	//Objeto principal que invoca al hilo de autoproc
	Vars v;
	
	//Constructor
	public AutoProc (Vars v){
		this.v=v;
	}//Fin constructor
	
	public void run(){
		
		//Página de autoproc a llamar
		String page="/env_rec/auto/auto_proc.php";
		// The installation directory is prefixed to the path, so with "/app" the request goes to
		// "/app/env_rec/auto/auto_proc.php".
		page = Vars.dirInstalacionPrograma + page;
		Socket http = null;

		try {
			
			Vars.logSec("AutoProc: ******* Lanzando tareas programadas");
			
			//Abrimos el socket de comunicaciones
			http = new Socket (Vars.IpApache, Integer.parseInt( Vars.puertoApache ) );
			BufferedReader in = new BufferedReader(
					new InputStreamReader(http.getInputStream()));
			
			//Trazas
			Vars.logSec("GET " + page + "?user=NetOffice" + " HTTP/1.0" + "\r\n" +
					"Host:" + Vars.IpApache + "\r\n" + "\r\n");
			
			//Creamos el buffer para escribir al servidor
			BufferedWriter out = new BufferedWriter(
					new OutputStreamWriter(http.getOutputStream()));
			
			// The empty line after Host ends the HTTP/1.0 header block, which the server needs
			// before it answers.
			out.write("GET " + page + "?user=NetOffice" + " HTTP/1.0" + "\r\n" +
					  "Host:" + Vars.IpApache + "\r\n" +
					  "\r\n");
				out.flush();
			//Vamos descartando líneas hasta llegar al bloque que sí nos interesa
			String resultado = in.readLine();
			// Header lines are skipped up to the blank line, so the next line read is the first
			// line of the body. If the stream ends first, readLine gives null and the exception
			// goes to the catch below.
			while (!resultado.equals(""))
				resultado = in.readLine();
			
			//Recuperamos la respuesta del servidor
			//Puede ser respuesta ok o error 
			String respuesta = in.readLine();
			
			Vars.logSec("AutoProc: respuesta recibida: " + respuesta);
		
			//En función de la petición hecha
			if (respuesta.equalsIgnoreCase("Respuesta:ok")) {
				//Traza conforme se han lanzado las tareas programadas
				Vars.logSec("AutoProc: *** Llamada correcta a la página de tareas programadas");
			}else{
			    //Analizamos el tipo de error recibido
				Vars.logSec("AutoProc: *** Error en la llamada a la página de tareas programadas" + respuesta);
			}

			//Cerramos la conexión con el servidor
			in.close(); out.close(); http.close();
									
		}catch (Exception e) {
			// Every exception is caught here, so the Timer thread survives and later runs still
			// happen. The connection is closed.
			Vars.logSec("AutoProc: *** Error en la llamada a la página de tareas programadas" +
				e.getMessage());
			try { http.close(); } catch (Exception e2) { }
		}		
	}
}
