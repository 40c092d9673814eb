package Funciones;

import Variables.Vars;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.TimerTask;

public class IpFinder2 extends TimerTask  {
	
	//Objeto principal
	Vars v;
	
	//Objeto de actualización de la librería
	ViewConta VC;
	
	//Constructor
	public IpFinder2(Vars v){
		
		this.v=v;
		Vars.logSec("******* Creado hilo de IpFinder.");
		
		//Si debemos actualizar la IP en la clase ViewConta
		if(Vars.ViewConta) 
			VC = new ViewConta(v);
		
	}
	public void run() {
		
		Socket http = null ; BufferedReader in ; BufferedWriter out;
		String ip = ""; String dominio = "";
		
		//IP del servidor apache
		String ipApache = Vars.IpApache;
		
		//Puerto a utilizar para conectarnos con el servidor apache
		int puertoApache = Integer.parseInt( Vars.puertoApache );
		// A configured port of 0 means the default port 80.
		if(puertoApache==0) puertoApache = 80;
		
		//Puerto a utilizar para conectarnos con el servidor ipFinder
		int puertoFinder = 80;
		
		//Las actualizaciones en ipFinder deben realizarse tanto 
		//en el principal como en el secundario
		for (int i=0;i<2;i++){
			
			// There are two passes, primary then secondary. An exception is caught inside the
			// loop, so the second pass still runs.
			try {

				//Hay que realizar la actualización en el servidor principal
				if(i==0){
					ip = Vars.ipFinder; 
					puertoFinder = Integer.parseInt( Vars.ipFinderPort );
					dominio = Vars.ipFinderDomain;
				}
				//Hay que realizar la actualización en el servidor secundario
				else{
					ip = Vars.ipFinder2;
					puertoFinder = Integer.parseInt( Vars.ipFinderPort2 );
					dominio = Vars.ipFinderDomain2;					
				}
				
				//Página a requerir en el servidor apache para realizar la actualización
				String pagina = Vars.dirInstalacionPrograma + "/ponip.php";
		    	
				//Traza
				Vars.logSec("**** Actualización de IPFinder en el servidor " + ip + ":" + puertoFinder);
			
		    	//Abrimos conexión con el servidor
				http = new Socket (ipApache , puertoApache);
				out=new BufferedWriter(new OutputStreamWriter(http.getOutputStream()));
				in = new BufferedReader(new InputStreamReader(http.getInputStream()));
				
				//Información a remitir al servidor
				//Los valores van codificados para la URL, como hace Kreta con sus fichajes
				String codificacion = Charset.defaultCharset().name();
				String info = "GET " + pagina +
					"?ip="            + URLEncoder.encode(ip, codificacion)         +
					"&puerto="        + puertoFinder    +
					"&dominio="       + URLEncoder.encode(dominio, codificacion)          +
					"&usuario="       + URLEncoder.encode(Vars.nombre_user, codificacion)    +
					"&empresa="       + URLEncoder.encode(Vars.codEmpresa, codificacion)     +
					"&restaurante="   + URLEncoder.encode(Vars.codRestaurante, codificacion) +
					"&nombre="        + URLEncoder.encode(Vars.restaurante, codificacion)    +
					"&CodActivacion=" + Vars.CodActivacion;

				// trim removes surrounding whitespace before " HTTP/1.1" is appended.
				info = info.trim();
				info += " HTTP/1.1\r\n" +
					       "Host:" + Vars.IpApache + "\r\n" +
					       "Connection: close\r\n\r\n";

				//Traza
				Vars.logSec("Enviando petición de actualización de IpFinder: " + info);
											
				//Enviamos los datos al servidor
				out.write(info);
				out.write("\n");
				out.flush();
				
		        //Vamos descartando líneas hasta llegar al bloque que sí nos interesa
				String resultado = in.readLine();
				// Headers are skipped as in AutoProc. A stream ending early raises an exception
				// that is logged for this pass only.
				while (!resultado.equals(""))
					resultado = in.readLine();
				
				//Recuperamos la respuesta del servidor para analizarla
				String respuesta = in.readLine();
		        // After a successful pass ViewConta is updated, so it can happen twice per run.
		        if (respuesta.equalsIgnoreCase("Respuesta:ok")) {
					Vars.logSec("**** Actualización de IP Finder correcta en el servidor " +
							ip + ":" + puertoFinder);
					
					//Tambien hemos de actualizar la IP en la clase ViewConta
					if(Vars.ViewConta)
						VC.ActView();
				} else {
					Vars.logSec("*** Error actualizando IPFinder en " + ip + ":" + puertoFinder + 
							": " + respuesta);					
				}
		        
		        //Cerramos la conexión
		        in.close(); out.close(); http.close();						
			} catch (Exception e) {
				// ip is assigned first in the try, so it names the server of the failing pass
				// unless parsing its port failed. The connection of the pass is closed.
				Vars.logSec("*** Error al actualizar la IP con IpFinder en " + ip + ": " +
						e.getMessage());
				try { http.close(); } catch (Exception e2) { }
			}
		}//for
	}
}
