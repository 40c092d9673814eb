package Funciones;

import Variables.Vars;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Vector;

public class ConectionServer implements Runnable{ 
				
	Vector tama = new Vector();          //vector que alberga los nombres de los archivos a enviar
	ServerSocket serverSocket;           //socket del servidor
	Socket clientSocket;                 //socket del cliente
	BufferedWriter writer;            	 //Para escribir del servidor al cliente
	Vars v;                              //Variable que invoca al hilo
	Runtime run;                         //Runtime
	
	//Costructor
	public ConectionServer(Vars v){
		this.v=v;
	}
	
	//Método que inicializa el servidor.
	public void run(){
		serverSocket=null;
		clientSocket=null;
		try{
			serverSocket=new ServerSocket(Integer.parseInt(Vars.serverPort));
			while(true){
				// accept blocks, and each client gets its own thread, so the loop goes straight
				// back to waiting.
				clientSocket=serverSocket.accept();
				ConectionServerSocket cSS=new ConectionServerSocket(v,clientSocket);
				Thread th=new Thread(cSS);
				// Any estado.log in tmpDire is deleted before each client's thread starts.
				File fichero = new File(Vars.tmpDire + "estado.log"); 
				if (fichero.exists()) {
					fichero.delete();
				}
				
				th.start();
			}
		}catch(java.net.UnknownHostException e){
			Vars.grabaErrorEnLog(0,"Ha sucedido un error en el Conection Server: " + e.getMessage(), e); 
			v.exit();
		}catch(IOException e){
			Vars.grabaErrorEnLog(0,"Ha sucedido un error en el Conection Server: " + e.getMessage(), e); 
			v.exit();
		}catch(Exception e){
			Vars.grabaErrorEnLog(0,"Error en el conection Server (run)) :"+ e.getMessage(), e);
			v.exit();
		}
		finally{
			// This runs after every catch, so v.exit() can be called twice. If no client was
			// accepted, clientSocket is null and the exception it raises is swallowed here.
			try{
				clientSocket.close();
				serverSocket.close();
				v.exit();
			}catch(Exception e){
				
			}
				
        }
	}	
}
