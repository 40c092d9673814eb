/*
 * Timer task that counts each check in Vars.contador, clears Vars.estado, then resolves local
 * addresses to set Vars.estado and Vars.myHostName. Without ADSL it walks every address of the
 * local host name, keeping the first one's prefix in Vars.raizIP when empty; a non-loopback
 * address outside that prefix sets the host name, with a non-empty Vars.IpApache taking
 * precedence. With ADSL the single local host address is used.
 */
package Funciones;

import Variables.Vars;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.TimerTask;

public class ComprovarConexion extends TimerTask{
	
	Vars v;
	public static String ip;
	
	public ComprovarConexion(Vars v){
		this.v=v; 
		// A DNS cache lifetime of one second makes each run resolve the host again instead of
		// reusing cached addresses.
		System.setProperty("sun.net.inetaddr.ttl" ,"1");
	}
	public String getIp(){
		return Vars.mySecondIp;
	}
	public void run(){
		
		// Cada ejecución es una comprobación, que ConectionServerSocket.conecta cuenta.
		Vars.contador++;
		Vars.estado = false;
		Vars.gravaSec(true, 0);
		try{
			if (Vars.useADSL==false){
				InetAddress [] ad=InetAddress.getAllByName( InetAddress.getLocalHost().getHostName() );
				Vars.estado = true;
			    for (int i=0; i<ad.length;i++){
					String ip2=ad[i].getHostAddress();
					Vars.logSec(ip2);
					if (i==0){
						if (Vars.raizIP.equalsIgnoreCase("")){
							Vars.raizIP=ip2.substring(0, ip2.lastIndexOf('.')+1 );
						}
					}
					if ((ip2.equalsIgnoreCase("127.0.0.1")==false)&&(ip2.substring(0, ip2.lastIndexOf('.')+1 ).equalsIgnoreCase(Vars.raizIP)==false)){
						Vars.estado = true;
						if (Vars.IpApache.equalsIgnoreCase("") == false) {
							Vars.myHostName = Vars.IpApache;
						}
						else{
							Vars.myHostName=ip2; 
						}
					}
				}
			}else {
				String ip2= InetAddress.getLocalHost().getHostAddress();
				if (Vars.IpApache.equalsIgnoreCase("") == false) {
					Vars.myHostName = Vars.IpApache;
				}
				else{
					Vars.myHostName=ip2; 
				}
				Vars.estado = true;
			}
		}catch(java.net.UnknownHostException e){
			Vars.grabaErrorEnLog(0,"Error en la comprobación de conexión: ",e);
			
		}
	}
}
