package Funciones;

import Variables.Vars;

import java.net.Socket;
import java.util.TimerTask;

public class AutoSend extends TimerTask{

	//Objeto principal
	Vars v;
	Socket socket;

	
	//Constructor
	public AutoSend(Vars v){
		this.v=v;
	}//Fin constructor
	
	//Método que realiza el envío automático de los archivos pendientes de envío.
	public synchronized void run(){
		socket=null;
		try{
			
			// Overlapping sends are detected only through Vars.enviando_archivos, and this method
			// never sets that flag.
			Vars.logSec("AutoSend: ******* Iniciando el envío automático de los archivos pendientes de enviar.");

			//En caso de que en este momento nos encontremos produciendo otro envío
			//lo registraremos en el fichero log
			if(Vars.enviando_archivos){
				Vars.logSec("AutoSend: Cancelado el envío automático porque en este momento se está realizando otro envío.");	
			}else{
				new ConectionServerSocket(this.v,socket).sendFiles();
			}
		}catch (Exception e){
			//informe del error
			Vars.logSec("AutoSend: *** Error al realizar el envío automático: "+ e.getMessage());
		}
		// notify needs this object's monitor, which the synchronized run already holds.
		notify();
	}		
}
