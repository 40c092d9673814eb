/*
 * Reads one reply line per call and throws HttpNotFoundException when it contains "404". busca()
 * sets Vars.estado false if the line contains "desconectado", true otherwise, and returns that
 * value; busca(String) returns the line without using its argument.
 */
package Funciones;

import Exceptions.HttpNotFoundException;

import Variables.Vars;

import java.io.BufferedReader;
import java.io.IOException;

class Http {

	BufferedReader br;
	String tmp;
	Vars v;
	
	public Http(BufferedReader br,Vars v){
		this.br=br;
		this.v=v;
	}
	public String busca(String buscado) throws HttpNotFoundException,IOException{
		tmp=new String(br.readLine());
		if (tmp.indexOf("404")!=-1){
			throw new HttpNotFoundException("Recurso no encontrado");
		}
		Vars.logSec("He traceado " + Vars.contador);
		return tmp;
	}
	public boolean busca() throws HttpNotFoundException,IOException{
		boolean conectat=true;
		tmp=new String(br.readLine());
		if (tmp.indexOf("404")!=-1){
			throw new HttpNotFoundException("Recurso no encontrado");
		}else if(tmp.indexOf("desconectado")!=-1){
			conectat=false;
			Vars.estado=false;
		}else{
			conectat=true;
			Vars.estado=true;
		}
		Vars.logSec("Fast Track Check Running");
		return conectat;
	}
	
}
