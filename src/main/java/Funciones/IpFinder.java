package Funciones;

import Variables.Vars;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;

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
	    String camino=new String("/ipFinder/ponip.php");
	    // 900000 ms is fifteen minutes between updates.
	    long tiempo=900000; //Quart d'hora
		
	    try {
			while (true) {
				
				//Abrimos conexión con el servidor
				Socket http = new Socket (Vars.ipFinder , 80);
				BufferedReader in = new BufferedReader(new InputStreamReader(http.getInputStream()));

				//Creamos el buffer para escribir al servidor
				BufferedWriter out = new BufferedWriter(
						new OutputStreamWriter(http.getOutputStream()));
				
				//Información a remitir al servidor
				String info = "GET " + camino +
					"?usuario="     + Vars.nombre_user   +
					"&empresa="     + Vars.codEmpresa    +
					"&restaurante=" + Vars.codRestaurante+
					"&nombre="      + Vars.restaurante   +
					"&CodActivacion=" + Vars.CodActivacion + "\n";
					
				//Enviamos los datos al servidor
		        out.write(info);
		        // The query values are concatenated without encoding. The request has no HTTP
		        // version, so the first line read back is taken as the answer.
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
		} catch (Exception e) {
			Vars.logSec("Error al actualizar la IP con IpFinder: " +
					e.getMessage());
			// After an error, run waits the same interval and calls itself, which nests one more
			// call on every failure. An interrupt restarts it at once.
			try { Thread.sleep(tiempo); run(); }
			catch (InterruptedException e2) { run(); }
		}
	}
}
