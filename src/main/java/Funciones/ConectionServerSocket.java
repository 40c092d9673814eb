/*
 * Serves one command read from an accepted socket. It parses a line of the form "comando[.id[.S]]
 * pagina filtro" and may accept a second connection on port 65301 to push numbered status messages
 * to the front office. It then asks Vars whether another operation is running and dispatches to
 * Kreta, send, export, receive, connect, disconnect, accumulate or shutdown. Sending asks a PHP
 * page for file names one at a time, zips them, stages them in a "pendiente" folder and uploads
 * them to three FTP servers; receiving downloads, unzips and confirms new files. Instance fields
 * such as f, command, conect and numFTP carry state between methods, so the helpers depend on run
 * having set them first.
 */
package Funciones;

import Exceptions.HttpNotFoundException;

import FTPClient.Ftp;

import Variables.Vars;

import Zip.ZipFile;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.Vector;
import java.util.zip.ZipException;

/**
 * Each instance handles a single client socket. All reporting goes through FrontOut, so progress
 * and error codes reach the front office only when its socket was accepted in run.
 */
class ConectionServerSocket implements Runnable
{

	/**
	 * Listening socket used only long enough to accept one front office connection. It is closed
	 * right after accept so the port can be bound again by the next operation.
	 */
	ServerSocket FrontOffice;
	Socket s;
	/**
	 * Socket to the web server, reopened by php on every call and on every "vete:" hop, and closed
	 * in php's finally block.
	 */
	Socket http;
	Socket sFrontOffice;
	FileOutputStream fichero;
	Vars v;
	BufferedReader sin;
	BufferedReader httpIn;
	BufferedWriter sout;
	BufferedWriter httpOut;
	BufferedWriter FrontOfficeOut;
	/**
	 * Holds the incoming command line in run, but php overwrites it with each HTTP response line
	 * it reads.
	 */
	String command;
	String tmp;
	/**
	 * Current FTP session. recibeArchivos, sendFiles and the export methods replace it with a new
	 * Ftp for each server, and comparaVectors deletes through whichever one is set.
	 */
	Ftp f;
	/**
	 * Result code of the last putFile call. After each server loop only this last value decides
	 * whether that server counts as failed.
	 */
	int error=0;
	int idx=0;
	/**
	 * Once true it stays true for this instance, so later connect loops (receive, sendFiles) skip
	 * reconnecting.
	 */
	boolean conect=false;
	/**
	 * Set by recibeArchivos when a server cannot be reached or errors out. run reads it after each
	 * call to count failed servers.
	 */
	boolean ftpFail=false;
	Vector recibidos=new Vector();
	Vector temp=new Vector();
	String archivo;
	String comando;
	String pagina;
	String filtro;
	String respuestaPhp;
	/**
	 * Count of FTP servers that failed in the current send or receive. Three for the mirrored
	 * servers, or one for the export server, means every server failed.
	 */
	int numFTP;
	/**
	 * When false (the _auto commands), FrontOut only writes to the socket and skips v.status.
	 */
	boolean grabar_status;
	/**
	 * Operation id parsed from the command, or 0 when the command has no ".id" suffix. It prefixes
	 * every log line and is passed to Ftp and the status calls.
	 */
	long lngIdOperacion = 0;
	/**
	 * True only when the command ends in ".S". The finally block of run then removes the status
	 * record.
	 */
	boolean blnBorrarArchivoEstado = false;

	/**
	 * Only stores the shared Vars and the client socket; the streams are opened in run.
	 */
	public ConectionServerSocket(Vars v,Socket s)
	{
		this.v=v;
		this.s=s;
		
	}

    /**
     * Checks the connection without launching the dial-up program.
     */
    public boolean conecta(){
        return conecta(false);
    }

	/**
	 * Returns true at once if the first check finds Vars.estado set. Otherwise it may start
	 * conecta.exe, then polls with a timer until estado turns true or Vars.contador reaches 7. The
	 * while loop changes neither value itself, so it ends only when the scheduled check, running
	 * on the timer thread, updates them. Any exception is logged and gives false.
	 */
	public boolean conecta(boolean lanzarConecta)
	{
		Timer tiempo = new Timer();
		ComprovarConexion com = new ComprovarConexion(v);
		// The first check runs synchronously on this thread, so an existing connection returns
		// without waiting on the timer.
		com.run();
		try
		{
			if (Vars.estado)
			{
				return true;
			}
			if (lanzarConecta) {
                Runtime r = Runtime.getRuntime();
                r.exec(Vars.path + "conecta.exe");
            }
			// First timed check after 15000 ms, then one every 5000 ms.
			tiempo.scheduleAtFixedRate(com,15000,5000);
			// Restarts the counter that limits the wait loop below to 7.
			Vars.resetContador();
			while (Vars.contador < 7)
			{
				if (Vars.estado)
				{
					tiempo.cancel();
					return true;
				}
			}
			tiempo.cancel();
			if (Vars.estado)
				return true;
			else
				return false;
		}
		catch(Exception e)
		{
			Vars.grabaErrorEnLog(0,"No ha sido posible establecer la conexión a Internet. Error: " +e.getMessage(),e);
			return false;
		}
		finally
		{
			//El temporizador se cancela también si ya había conexión o ha habido un error
			tiempo.cancel();
		}
	}
	
	
	/**
	 * With ADSL the line is permanent and nothing is done. Otherwise desconecta.exe is started and
	 * any launch error is only logged.
	 */
	public void desconecta()
	{
		if(!Vars.useADSL){
		try
		{

			Runtime r= Runtime.getRuntime();
			r.exec(Vars.path + "desconecta.exe");

		}
		catch(Exception e)
		{

			Vars.grabaErrorEnLog(0,"Error al desconectar de Internet. Error: " + e.getMessage(), e);

		}
		}
	}

	/**
	 * Builds the list of remote files to download. The inner scan leaves j equal to
	 * yaRecibidos.size() only when the name is new; such a file is queued unless a local copy of
	 * the same size exists. Every other file is deleted from the current FTP server through f.
	 * tamanos must hold the listed sizes in the same order as remotos. Example: remotos [a.zip,
	 * b.zip], sizes ["100","200"], yaRecibidos [a.zip], local b.zip of 150 bytes: a.zip is deleted
	 * remotely and b.zip is queued.
	 */
	public Vector comparaVectors(Vector remotos,Vector yaRecibidos,Vector tamanos)throws Exception
	{
		int r,j;
		Vars.logSec(lngIdOperacion + "|" +  "      Iniciando comparación del tamaño de los dos archivos. Tamaño archivo recibido: " + remotos.size() + ". Tamaño archivo almacenado en local: " + tamanos.size());
		Vector descargar=new Vector();
		for(r=0;r<remotos.size();r++)
		{
			// Empty-bodied loop: it only advances j until a matching name is found or the list
			// ends.
			for(j=0;j<yaRecibidos.size()&&!(remotos.elementAt(r).toString().equals(yaRecibidos.elementAt(j).toString()));j++);

			if((j==yaRecibidos.size())&&(!existe(remotos.elementAt(r).toString(),tamanos.elementAt(r).toString().trim())))
			{
				
				
				
				Vars.logSec(lngIdOperacion + "|" +  "      Los dos archivos son distintos. Se añade el archivo "+ remotos.elementAt(r).toString() + " a la lista de archivos a descargar.");
				descargar.add(remotos.elementAt(r).toString());
			}
			else
			{

				f.borra(remotos.elementAt(r).toString());
				Vars.logSec(lngIdOperacion + "|" + "      Los dos archivos son iguales. Se elimina el archivo "+ remotos.elementAt(r).toString() +" del servidor FTP");
			}
		}
		return descargar;
	}


	/**
	 * Treats a file as already downloaded when tmpDire+nombre exists and its length equals the
	 * listed size. A non-numeric size makes Integer.parseInt throw, and a missing file gives
	 * false.
	 */
	public boolean existe(String nombre, String tamanoTexto)
	{
		boolean existe;
		File f1;
		f1=new File(Vars.tmpDire+nombre);
		Vars.logSec(lngIdOperacion + "|" +  "      Comprobando si el archivo " + Vars.tmpDire + nombre +" ya ha sido descargado anteriormente");
		if(f1.exists())
		{
			int tamano=(int)f1.length();
			int tamano2=Integer.parseInt(tamanoTexto);
			if(tamano==tamano2)
			{
				Vars.logSec(lngIdOperacion + "|" +  "     Los dos archivos son iguales.");
				return true;
			}
			else
				return false;
		}
		Vars.logSec(lngIdOperacion + "|" +  "     El archivo " + Vars.tmpDire + nombre +" no ha sido descargado anteriormente");
		return false;
	}
	
	
	/**
	 * Records the message in the status store (unless grabar_status is off), then writes it as one
	 * line and flushes. Any write error, including a null writer when no front office connected,
	 * is swallowed, so the message is simply dropped.
	 */
	private void FrontOut(String strMensaje,BufferedWriter out)
	{
		if (grabar_status)
			v.status(strMensaje, lngIdOperacion);
		try
		{
			out.write(strMensaje + "\n");
			out.flush();
		}
		catch(Exception e)
		{
			// Continuamos sin enviar el mensaje al FrontOffice
		}
	}
	
	
	/**
	 * synchronized on this instance, which also guards the synchronized sendFiles methods it
	 * calls.
	 */
	public synchronized void run()
	{
		long lngCodigoOperacion = 0;		
		grabar_status=true;
		Kreta kretaObj;
		try
		{
			sin=new BufferedReader(new InputStreamReader(s.getInputStream()));
			sout=new BufferedWriter(new OutputStreamWriter(s.getOutputStream()));
			// readLine returns null when the client closes without sending a line; trim then
			// throws, and the general catch reports a 500.
			command=sin.readLine().trim();
			//Almacenamos la traza de la transmisión recibida
			SimpleDateFormat fecha;
			fecha = new SimpleDateFormat("dd/MM/yyyy - HH:mm:ss"); 
			Vars.logSec("");
			Vars.logSec(lngIdOperacion + "|" +  "**** Fecha y hora actuales: " + fecha.format(new Date())+ " ***");
			Vars.logSec(lngIdOperacion + "|" +  "**** Cadena de transmisión recibida: " + command);							
						
			// The line needs at least two spaces. With a single space, the pagina substring has
			// its start past its end and throws. Example: "enviar.42.S /p.php?x=1 B01" gives
			// comando "enviar.42.S", pagina "/p.php?x=1" and filtro "B01".
			comando=(command.substring(0,command.indexOf(' '))).trim();
			pagina=(command.substring(command.indexOf(' ')+1,command.lastIndexOf(' '))).trim();
			filtro=(command.substring(command.lastIndexOf(' ')+1)).trim();
				
			//Obtengo el idOperacion
			lngIdOperacion = 0;
			
			blnBorrarArchivoEstado = false;
			// Splits an optional ".id" and ".S" suffix off the command word. For "enviar.42.S" the
			// dots sit at 6 and 9, so the id is "42", the text after the second dot is "S" and
			// comando becomes "enviar". For "recibir.7" there is no second dot, the end index
			// becomes the length and the id is 7. A non-numeric id throws NumberFormatException.
			if (comando.indexOf(".") != -1)
			{
				int intIndice = comando.indexOf(".");
				int intIndice2 = comando.indexOf(".",intIndice + 1);

				if (intIndice2 == -1)
					intIndice2 = comando.length();
				else
				{
					//Obtenido si hay que borrar el archivo de status
					blnBorrarArchivoEstado = comando.substring(intIndice2+1).equals("S");
				}

				//Obtengo el Idoperacion del comando
				lngIdOperacion = Long.parseLong(comando.substring(intIndice + 1,intIndice2));
				comando = comando.substring(0,intIndice);
			}


			Vars.logSec(lngIdOperacion + "|" +  "     Id. Operación: " + lngIdOperacion);
			Vars.logSec(lngIdOperacion + "|" +  "     Comando: " + comando);
			Vars.logSec(lngIdOperacion + "|" +  "     Página: " + pagina);
			Vars.logSec(lngIdOperacion + "|" +  "     Filtro: " + filtro);
			Vars.logSec(lngIdOperacion + "|" +  "     Borrar archivo al finalizar: " + (blnBorrarArchivoEstado ? "Sí" : "No"));							
			
			// These five commands report nothing to the front office, so they skip waiting for its
			// connection.
			if (!comando.equalsIgnoreCase("conectar") && !comando.equalsIgnoreCase("apagar") && !comando.equalsIgnoreCase("desconectar") && !comando.equalsIgnoreCase("sincKreta") && !comando.equalsIgnoreCase("readKreta"))
			{
				//Obtengo el nuevo socket del FrontOffice
				try
				{
					// Waits up to 5 seconds for the front office to connect. If both this and the
					// single retry fail, FrontOfficeOut stays null and every later FrontOut is
					// dropped.
					FrontOffice = new ServerSocket(65301);
					FrontOffice.setSoTimeout(5000);
					sFrontOffice = FrontOffice.accept();
					FrontOffice.close();					
					FrontOfficeOut = new BufferedWriter(new OutputStreamWriter(sFrontOffice.getOutputStream()));					
				}
				catch (Exception cFrontOffice)
				{
					//Se reintenta una vez
					try
					{
						FrontOffice.close();
						FrontOffice = new ServerSocket(65301);
						FrontOffice.setSoTimeout(5000);
						sFrontOffice = FrontOffice.accept();
						FrontOffice.close();					
						FrontOfficeOut = new BufferedWriter(new OutputStreamWriter(sFrontOffice.getOutputStream()));					
					}
					catch (Exception e)
					{
						try
						{
							FrontOffice.close();
							
						}
						catch(Exception closeUps)
						{
							
						}
					}
				}
			}
		
			
			
			//Comprueba en el status si hay otra operación en curso
			Vars.logSec(lngIdOperacion + "|" + "******* Comprobar si hay otra operación en curso");			
			// A non-zero result is the code of an operation already in progress. Zero lets this
			// one proceed, and only then does the finally block call finOperacion.
			lngCodigoOperacion = v.operacionEnCurso(comando,filtro,lngIdOperacion);

			
						
			if (lngCodigoOperacion != 0)
			{
				//Enviamos al frontOffice el error							
				FrontOut("600:" + lngCodigoOperacion,FrontOfficeOut);
				Vars.logSec(lngIdOperacion + "|" +  "******* Hay otra operación en curso (" + lngCodigoOperacion +")");
			}
			else
				Vars.logSec(lngIdOperacion + "|" +  "No hay ninguna otra operación en curso");
							
			//Si no hay otra operación en curso
			if (lngCodigoOperacion == 0)
			{						
							
				// Default session on the primary server; each command branch that talks to FTP
				// replaces it.
				f = new Ftp(v,Vars.ftpIp,lngIdOperacion);						
				//NO SE SI GRABAR O NO CON LOS LOGS PARA LA EJECUCIÓN AUTOMATICA
				if (comando.equalsIgnoreCase("enviar_auto") || comando.equalsIgnoreCase("recibir_auto")|| comando.equalsIgnoreCase("acumula_auto"))
					grabar_status=false;
	
	
				// If Vars.useKtreta is false, sincKreta and readKreta match no branch and do
				// nothing.
				if (comando.equalsIgnoreCase("sincKreta") && Vars.useKtreta) 
				{
					Vars.logSec(lngIdOperacion + "|" + "      Iniciando sincronizaci" +'\u00f3' +"n de Kreta");    
					kretaObj= new Kreta(v);
					kretaObj.Sync();
					Vars.logSec(lngIdOperacion + "|" + "      Final sincronizaci" +'\u00f3' +"n de Kreta");

				} 
				else if (comando.equalsIgnoreCase("readKreta") && Vars.useKtreta) 
				{
					kretaObj= new Kreta(v);
					kretaObj.Read();
				} 
				else if (comando.equalsIgnoreCase("enviar") || comando.equalsIgnoreCase("enviar_auto"))
				{
	
					enviar();					
				} 
				else if (comando.equalsIgnoreCase("enviar_exportacion"))
					enviarExportacion();
				else if (comando.equalsIgnoreCase("recibir") || comando.equalsIgnoreCase("recibir_auto"))
				{
					// Receive: up to two connect attempts (skipped if conect is already true),
					// then servers 0 to 2 in order. Names downloaded from one server are passed to
					// the next, so a later server's copy of a file already received is deleted
					// there instead of downloaded again. numFTP above 2 means all three servers
					// failed.
					numFTP=0;
					Vector numResultados=new Vector();// Archivos ya recibidos de los servidores anteriores
					Vector aTemporales= new Vector();
					Vars.logSec(lngIdOperacion + "|" +  "      Iniciando recepci" +'\u00f3' +"n de informaci" +'\u00f3' +"n");			
					FrontOut("204:Conectandose a internet... ",FrontOfficeOut);
					// conecta launches the dial-up program only when not on ADSL.
					for(int contador=0;(contador<2)&&conect==false;contador++)
						this.conect=conecta(!Vars.useADSL);
					if (conect)
					{
						numFTP=0;
						Vars.logSec(lngIdOperacion + "|" + "      Iniciando la recepci" +'\u00f3' +"n de los archivos");
						//Se abre el bucle para que se reciban los archivos de los 3 servidores
						for (int y=0;y<3;y++)
						{
							 aTemporales = recibeArchivos(y,numResultados,filtro);
							 if (ftpFail)
							 	numFTP++;
							 
							for (int w=0;w<aTemporales.size();w++)
							 	numResultados.add(aTemporales.elementAt(w));
							aTemporales.clear();

						}
						Vars.logSec(lngIdOperacion + "|" + "     Finalizaci" +'\u00f3' +"n de la recepci" +'\u00f3' +"n de los archivos");
						
                        if(numFTP>2)
						{
							FrontOut("550log:No se ha podido conectar con ningún servidor FTP.",FrontOfficeOut);
						}
						else
						{
							FrontOut("210:fin",FrontOfficeOut);
						}

										
						desconecta();
					}
					else
					{
						FrontOut("540log:No se ha podido conectar a Internet, vuelva a intentar la recepcion",FrontOfficeOut);
					}
				}	
				else if (comando.equalsIgnoreCase("recibir_externos"))
				{
	
					// External receive uses only the export server, starts with an empty list and
					// counts at most one failed server.
					numFTP=0;
					Vars.logSec(lngIdOperacion + "|" + "******* Iniciando recepci" +'\u00f3' +"n externos");
					Vector externos= new Vector();		
					Vector numResultados=new Vector();
					FrontOut("204:Conect" +'\u00e1' + "ndose a internet... ",FrontOfficeOut);
	
					for(int contador=0;(contador<2)&&conect==false;contador++)
						this.conect=conecta(!Vars.useADSL);
					if (conect)
					{
						Vars.logSec(lngIdOperacion + "|" + "      Iniciando la recepci" +'\u00f3' +"n de los archivos");	
						numFTP=0;
						Vector aExternos= new Vector();
						aExternos = recibeArchivosExternos(externos,filtro);
						if (ftpFail)
							numFTP++;
						for (int w=0;w<aExternos.size();w++)
							externos.add(aExternos.elementAt(w));
						aExternos.clear();
						Vars.logSec(lngIdOperacion + "|" + "     Finalizaci" +'\u00f3' +"n de la recepci" +'\u00f3' +"n de los archivos");
																	
						// When ftpFail is set, both 560 and 550log are sent and 210 is not.
						if (ftpFail)
							FrontOut("560:Fallo en FTP. No se ha recibido la información",FrontOfficeOut);
						if(numFTP!=0)
						{
							FrontOut("550log:No se ha podido conectar con el servidor FTP.",FrontOfficeOut);
						}
						else
						{
							FrontOut("210:fin",FrontOfficeOut);
						}
						desconecta();
					}
					else
					{
						FrontOut("540log:No se ha podido conectar a Internet, vuelva a intentar la recepcion",FrontOfficeOut);
					}
				}
				else if(comando.equalsIgnoreCase("conectar"))
				{
					// Result is ignored; no reply is sent for this command.
					conecta(!Vars.useADSL);
	
	
				}
				else if(comando.equalsIgnoreCase("desconectar"))
				{
					desconecta();
				}
				else if(comando.equalsIgnoreCase("apagar"))
				{
	
					Vars.logSec(lngIdOperacion + "|" + "******** SE HA CAPTADO LA SEÑAL DE FINAL DE EJECUCIÓN ********");
					Vars.logSec(lngIdOperacion + "|" + "********      PROGRAMA DETENIDO CORRECTAMENTE         ********");
					// Stops the program through Vars; the finally block still runs if exit
					// returns.
					v.exit();
				}
				else if(comando.equalsIgnoreCase("acumula") || comando.equalsIgnoreCase("acumula_auto"))
				{
					// Realiza el proceso de acumulación de informes: Acceso a PHP para realizar el proceso
					// No genera archivo resultado, por lo que no es necesario recuperar el archivo
					respuestaPhp=php(pagina+ "&genera_fichero=no");
					if (respuestaPhp.indexOf("fail")==-1)
					{
						FrontOut("210:Finalizado correctamente",FrontOfficeOut);
						sout.write("210:Finalizado correctamente" + "\n");
					}
					else
					{
						FrontOut("506",FrontOfficeOut);
						sout.write("506" + "\n");
					}
					sout.flush();
				}
		}

		
	}
	catch(HttpNotFoundException e)
	{
		try
		{
			FrontOut("511:No se ha podido conectar con el PHP",FrontOfficeOut);
			FrontOut("210:fin",FrontOfficeOut);
		}
		catch(Exception e3)
		{
			
		}
		Vars.grabaErrorEnLog(lngIdOperacion,"HOST Error en el Conection Server: " + e.getMessage(),e);
	}
	catch(UnknownHostException e)
	{
		try
		{
			FrontOut("512:Error al conectarse. Host desconocido",FrontOfficeOut);
			FrontOut("210:fin",FrontOfficeOut);
		}
		catch(Exception e2)
		{
			
		}
		Vars.grabaErrorEnLog(lngIdOperacion, "HOST Error en el Conection Server: " + e.getMessage(),e);
	}
	catch(IOException e)
	{
		try
		{
			FrontOut("521:Error al comprimir el archivo",FrontOfficeOut);
			FrontOut("210:fin",FrontOfficeOut);
		}
		catch(Exception e3)
		{
			
		}
		Vars.grabaErrorEnLog(lngIdOperacion,"IO Error en el Conection Server: " + e.getMessage(),e);
	}
	catch (Exception e)
	{
		try
		{
			FrontOut("500:Error general " + e.getMessage(),FrontOfficeOut);
			FrontOut("210:fin",FrontOfficeOut);
		}
		catch(Exception e4)
		{
			
		}
		Vars.grabaErrorEnLog(lngIdOperacion,"Error en el Conection Server Socket: " + e.getMessage(),e);
	}
	finally
	{
		try
		{
			
			//Realizamos el fin de operación
			if(lngCodigoOperacion == 0)
				v.finOperacion(lngIdOperacion,comando,filtro);
			
			//Realizamos el borrado del status si procede
			if (blnBorrarArchivoEstado)
			{
				v.borraStatus(lngIdOperacion);
			}
			// desconecta repeats this ADSL test itself, so the check only avoids the call.
			if(!Vars.useADSL)
				desconecta();
			Vars.gravaSec(true,lngIdOperacion);
			if(sin!=null)
				sin.close();
			if(s!=null)
				s.close();
			if(sFrontOffice!=null)
				sFrontOffice.close();
			
		}
		catch(Exception e)
		{
			Vars.grabaErrorEnLog(lngIdOperacion,"Error al cerrar la conexion en el Conection Server Socket: " + e.getMessage(),e);
		}
	}
	// Reached after every outcome, since all exceptions are caught above.
	Vars.logSec(lngIdOperacion + "|" + "******* Final de operación " + lngIdOperacion);
}




	/**
	 * Recibe los archivos pendientes de uno de los servidores FTP, los descomprime y confirma
	 * su recepción a la página PHP
	 * @param servidor índice del servidor FTP (0, 1 o 2)
	 * @param yaRecibidos archivos ya recibidos de otros servidores
	 * @param branchOrigen filtro de los archivos a recibir
	 * @throws java.lang.Exception
	 * @return la lista de archivos a descargar de ese servidor
	 */
	public Vector recibeArchivos(int servidor, Vector yaRecibidos,String branchOrigen)throws Exception
	{
		// Runs against one of the three mirrored servers. Any servidor index outside 0..2 leaves
		// the host null.
		Vars.logSec(lngIdOperacion + "|" +  "     Recepción de archivos. Filtro: " + branchOrigen);	
		ftpFail=false;
		int t=0;
		int i=0;
		
		String servidores=null;
		Vector lista= new Vector();

		// One-based server number, used only in messages.
		int numero=servidor+1;
		if (servidor==0)
			servidores=Vars.ftpIp;
		else if (servidor==1)
			servidores=Vars.secondFtpIp;
		else if (servidor==2)
			servidores=Vars.thirdFtpIp;

		FrontOut("202:Conectando al FTP " + numero + " (" + servidores + ")",FrontOfficeOut);
		try
		{
			// This constructor also receives grabar_status, unlike the send paths.
			f= new Ftp(v,servidores,grabar_status,lngIdOperacion);
	
			if(f.conecta())
			{
				FrontOut("207:Recibiendo lista de archivos del FTP " + numero + " (" + servidores + ")",FrontOfficeOut);
				
					f.cd();
					lista=f.list(branchOrigen);
					
					// The listing is narrowed to files new to this run; comparaVectors has already
					// deleted the others from this server.
					lista=comparaVectors(lista,yaRecibidos,f.tamanos);
					for(i=0;i<lista.size();i++)
					{
						archivo=lista.elementAt(i).toString();
	
						//Controlar el prefijo de los archivos
						String strNumero = archivo.substring(archivo.indexOf('_') + 1,archivo.indexOf('_') + 5);
	
						//Indicar recibir archivo X de X
						FrontOut("203:Recibiendo archivo " + (i + 1) + " de " + lista.size(),FrontOfficeOut);
						
	
	
						t=f.getFile(archivo);
						Vars.logSec(lngIdOperacion + "|" + "     El código devuelto ha sido: " + t);
						// Only codes 210 and 226 count as a completed download. Any other code
						// throws, which skips this server's remaining files and sets ftpFail.
						if(t!=210&&t!=226)
						{
							Vars.logSec(lngIdOperacion + "|" + "*** Error en la transmisión. Desconexión de este servidor (" + servidores + ")");
							throw new Exception("Error en la transmisión: " + t);
						}
							try
							{
	
								recibidos.add(strNumero);
	
								ZipFile.descomprime(archivo,v);
								//Hacemos la llamada al php de confirmación de leido
	
								//No importa el error que devuelva el php, el archivo ya ha sido recibido
								String strConfirmacion = pagina + "&file=" + Vars.tmpDire + archivo.substring(0,archivo.indexOf(".zip")) + "&num_file=" + (i+1) + "&total_files=" + lista.size();
								String strRespuesta = php(strConfirmacion);
	
	
								if (strRespuesta.indexOf("fail")!=-1)
								{
									//Indicamos que se ha producido un error en el php al confirmar la recepción de los datos
									FrontOut("552:Error al recibir el archivo " + (i + 1) + " de " + lista.size(),FrontOfficeOut);
								}
	
							}
							catch(ZipException e)
							{
								// Per-file failures are reported and the loop continues with the
								// next file.
								FrontOut("502:Error al descopmrimir el archivo " + (i + 1) + " de " + lista.size(),FrontOfficeOut);
							}
							catch(IOException e)
							{

								FrontOut("562:Error al descopmrimir el archivo " + (i + 1) + " de " + lista.size(),FrontOfficeOut);
							}
							catch(Exception e)
							{

								FrontOut("551:Error al descopmrimir el archivo " + (i + 1) + " de " + lista.size(),FrontOfficeOut);
							}
					}
	
	
			}
			else
				ftpFail=true;
	
		}
		catch(Exception e)
		{
			FrontOut("500:FTP Error",FrontOfficeOut);
			ftpFail=true;
		}
		finally
		{
			try
			{
				// Runs even after errors; a failed disconnect is only logged.
				f.desconecta();
			}
			catch(Exception e)
			{
				Vars.grabaErrorEnLog(lngIdOperacion,"Error al desconectar del servidor " + servidores + ": " + e.getMessage(),e);
			}
		}		
		// Returns the download list, which run adds to the names already received. If an error
		// came before filtering, it may still hold the raw listing.
		return lista;
	}






	/**
	 * Recibe los archivos externos del servidor FTP de exportación
	 * @param yaRecibidos: Lista de archivos recibidos de los servidores
	 * @param branchRecibir: Filtro de los archivos a recibir
	 * @throws java.lang.Exception
	 * @return La lista de archivos recibidos
	 */	
	public Vector recibeArchivosExternos(Vector yaRecibidos,String branchRecibir)throws Exception
	{	
		// Unlike recibeArchivos, this reconnects for every file: it lists once and disconnects,
		// then connects, downloads and disconnects per file, and reconnects again to delete a file
		// once PHP has accepted it. Files are not unzipped here. ftpFail is set only when the
		// first connection fails or an exception escapes.
		Vars.logSec(lngIdOperacion + "|" +  "     Recepción de archivos externos. Filtro: " + branchRecibir);
		Vector lista= new Vector();
		int t=0;
		FrontOut("202:Conectando a FTP.",FrontOfficeOut);
		int i=0;
		
		
		String servidor = Vars.ftpIpExportacion;
	
		try
		{
							
			
			f= new Ftp(v,servidor,lngIdOperacion);
			if(f.conecta())
			{
				FrontOut("207:Recibiendo lista de archivos...",FrontOfficeOut);	
				
				f.cd();
				
				lista=f.list(branchRecibir);
				
				
				i=0;				
				f.desconecta();
				while(i<lista.size())
				{
					archivo=lista.elementAt(i).toString();

					//Indicar recibir archivo X de X
					FrontOut("203:Recibiendo archivo " + (i + 1) + " de " + lista.size(),FrontOfficeOut);
					
					//Conexion al servidor FTP
					t=0;
					// If this reconnect fails, t stays 0, the file is skipped and it remains on
					// the server.
					if(f.conecta())
					{	
						f.cd();
						t=f.getFile(archivo);
						//Desconexion del servidor FTP
						f.desconecta();						
					}

					 
					Vars.logSec(lngIdOperacion + "|" + "     Devuelto código " + t);
					try
					{
						// Code 250 is also accepted on this server.
						if(t==210||t==226||t==250)
						{

							//Informar por mensaje que se está introduciendo en BD
							FrontOut("206:Introduciendo archivo " + archivo + " en el sistema",FrontOfficeOut);
							//Una vez recibido el archivo se hace la llamada al php
							String resp = php(pagina+"&file=" + Vars.tmpDire + archivo); 
							
							if (resp.indexOf("fail")!=-1)
							{
								FrontOut("552:No se han podido introducir los datos del archivo " + archivo,FrontOfficeOut);
							}
							else
							{
								//Borrar el archivo recibido
								FrontOut("206:Borrando archivo " + archivo,FrontOfficeOut);
								
								if(f.conecta())
								{
									f.cd();
									f.borra(lista.elementAt(i).toString());
									f.desconecta();
								}
							}
	
						}
						// i is advanced on both the success and the error path, so one bad file
						// cannot stall the loop.
						i++;
					}

					catch(Exception e)
					{			  			  			
						FrontOut("551:No se ha podido introducir el archivo "+ archivo,FrontOfficeOut);
						i++;
					}
				}
	
			}
			else
				ftpFail=true;
		}
		catch(Exception e)
		{
			//Grabo el error para el tratamiento externo
			FrontOut("500:FTP Error",FrontOfficeOut);
			ftpFail=true;
		}
		return lista;

	}

	
	
	/**
	 * Función que accede a la página PHP correspondiente y sigue los saltos
	 * @param peticion: ruta de la página PHP con sus parámetros
	 * @throws HttpNotFoundException cuando hay algún problema en la llamada
	 * @return Devuelve la respuesta recibida del PHP
	 */
    private String php(String peticion)throws HttpNotFoundException
    {
	    // Sends a GET to IpApache:puertoApache and reads the response: it skips the header lines
	    // up to the first blank line, then looks at the body. A body line containing "vete:"
	    // redirects: the text after its first ':' becomes the next request, sent to myHostName.
	    // Then it reads until a line contains "respuesta:". If that line also has "ok", the
	    // following line is returned; otherwise "finfail" is returned. Example body "respuesta:ok"
	    // then "fichero_3" returns "fichero_3".
	    try
    	{			
    	  String peticionActual = "";
    	  Vars.logSec(lngIdOperacion + "|" +  "******* Iniciando llamada a PHP con HTTP 1.1 (" + Vars.IpApache+":"+Integer.parseInt(Vars.puertoApache) +")");
	      http= new Socket(Vars.IpApache, Integer.parseInt(Vars.puertoApache));
    	  httpOut= new BufferedWriter(new OutputStreamWriter(http.getOutputStream()));
    	  httpIn= new BufferedReader(new InputStreamReader(http.getInputStream()));
    	  peticionActual = "GET "+ peticion.trim() + " HTTP/1.1\r\nHost:" + Vars.IpApache +"\r\nConnection: close\r\n\r\n";
    	  
    	  Vars.logSec(lngIdOperacion + "|" +  "    Llamada a la página PHP: " + peticionActual);
    	  
    	  httpOut.write(peticionActual);
    	  httpOut.flush();
    	  // readLine strips the CR LF, so the blank line that ends the headers reads as "".
    	  command=httpIn.readLine();
   		  while(!command.equals(""))
    			command=httpIn.readLine();
    	   	  
    	  command=httpIn.readLine();
    	  Vars.logSec(lngIdOperacion + "|"  + "    Respuesta recibida: " + command);
                
		  // Each redirect closes the previous socket before opening the new one, so only one HTTP
		  // connection is open at a time.
		  while(command.indexOf("vete:")!=-1)
    	  {
					
   			peticionActual = command.substring(command.indexOf(':')+1).trim();
			http.close();
			http= new Socket(Vars.myHostName, Integer.parseInt(Vars.puertoApache));
   			httpOut= new BufferedWriter(new OutputStreamWriter(http.getOutputStream()));
   			httpIn= new BufferedReader(new InputStreamReader(http.getInputStream()));
      		peticionActual = "GET "+peticionActual.trim() + " HTTP/1.1\r\nHost:" + Vars.IpApache + "\r\nConnection: close\r\n\r\n";
      		Vars.logSec(lngIdOperacion + "|" +  "    Como respuesta de la última llamada, llamada a la página PHP: " + peticionActual);
      		httpOut.write(peticionActual);
   			httpOut.flush();
      		command=httpIn.readLine();
      		while(!command.equals("\r\n")&&!command.equals(""))
				command=httpIn.readLine();
   			command=httpIn.readLine();
      		Vars.logSec(lngIdOperacion + "|" +  "    Respuesta recibida: " + command);
        }
      			
		while (true)
		{
			if (command.indexOf("respuesta:")!=-1)
			{
				
				if (command.indexOf("ok")!=-1)
				{
					
					command = httpIn.readLine();
					Vars.logSec(lngIdOperacion + "|" +  "    Respuesta del PHP (correcta): " + command);
					Vars.logSec(lngIdOperacion + "|" +  "******* Finalizada llamada a PHP");
					Vars.logSec(lngIdOperacion + "|" +  "");					


					return command;				
				}
				else
				{
					Vars.logSec(lngIdOperacion + "|" +  "    Llamada a la página PHP (incorrecta): : " + command);
					Vars.logSec(lngIdOperacion + "|" +  "******* Finalizada llamada a PHP");
					Vars.logSec(lngIdOperacion + "|" +  "");					
					return "finfail";				
				}
			}
	      	command=httpIn.readLine();

			Vars.logSec(lngIdOperacion + "|" +  "    Respuesta del PHP: " + command);
      		// The end of the stream before any "respuesta:" line, a line containing "404" or a PHP
      		// parse error all raise HttpNotFoundException for the caller.
      		if (command== null)
				throw new HttpNotFoundException("La pagina ha devuelto un error");
      		if (command.indexOf("404")!=-1)
				throw new HttpNotFoundException("La pagina no ha sido encontrada");      	
      		if (command.indexOf("parse error")!=-1)
	  			throw new HttpNotFoundException("La pagina encontrada es erronea");		
    	}
	}
	catch(HttpNotFoundException hnfe)
	{
		throw hnfe;
	}
	catch(Exception e)
	{
		Vars.grabaErrorEnLog(lngIdOperacion,"Error en la llamda a la página PHP. Error: " + e.getMessage(),e);
		// Other failures give "finfail". It contains both "fin" and "fail", so the loops in enviar
		// and enviarExportacion end on it just as on a normal end.
		return "finfail";
    }
	finally
	{
		//Se cierra la conexión de la última llamada
		try
		{
			if (http!=null)
				http.close();
		}
		catch(Exception e)
		{
		}
	}
   }
	
   
    /********************************************************************************************
     * Método que confecciona y realiza el envío de los ficheros al servidor FTP
     ***********************************************************************************************/
	public void enviar() throws Exception
	{
	
		// Asks PHP for file number i in turn. Each name returned is zipped and queued, and a
		// response containing "fin" ends the loop. The break is the only exit, so after the loop
		// respuestaPhp always contains "fin".
		Vars.logSec(lngIdOperacion + "|" +  "******* Envío de información");
		int i=0;
		Vector pendientes=new Vector();
		
		Vars.logSec(lngIdOperacion + "|" + "     Creación de los archivos a enviar");
		FrontOut("201:Generando el archivo nº " + (i + 1),FrontOfficeOut);												

						
		while(true)
		{
			respuestaPhp=php(pagina + "&contador=" +i);
			if(respuestaPhp.indexOf("fin")!=-1)
			{
				break;
			}

			// A response with "fail" but not "fin" leaves i unchanged, so the same contador is
			// requested again.
			if(respuestaPhp.indexOf("fail")==-1)
			{					
				//Cuando se genera un archivo, comprimirlo y guardarlo en el sistema
				
				if(respuestaPhp.indexOf("fail")==-1)
				{
					pendientes.add(respuestaPhp);	
					Vars.logSec(lngIdOperacion + "|" +  "     Se tiene que enviar el archivo: " + respuestaPhp + ";");
					Vars.logSec(lngIdOperacion + "|" +  "Respuesta php: " + respuestaPhp + ";");
					try
					{
						FrontOut("205:Comprimiendo archivo",FrontOfficeOut);		
						ZipFile.comprime(respuestaPhp,v);
					}
					catch(Exception e)
					{
						FrontOut("501:Error al comprimir el archivo",FrontOfficeOut);	
					}
				}
				else
				{
					FrontOut("505log:Error al crear los archivos. ",FrontOfficeOut);
				}
			
				i++;
				FrontOut("201:Generando el archivo nº " + (i + 1),FrontOfficeOut);	
			}
			else
			{
				//Generamos un error si no se genera el archivo ni contiene el fin
				FrontOut("505log:Error al crear los archivos. ",FrontOfficeOut);
			}
			
			if(respuestaPhp.indexOf("fail")!=-1)
			{
				FrontOut("505:Error al crear los archivos",FrontOfficeOut);					
			}
			
		}
		//Si el último mensaje contiene el fin
		if(respuestaPhp.indexOf("fin",0)!=-1)
		{
			FrontOut("204:Conectando a Internet...",FrontOfficeOut);
			if(!putFiles(pendientes))
			{
				Vars.logSec(lngIdOperacion + "|" + "*** Error al hacer el putFiles");
				FrontOut("210:fin",FrontOfficeOut);
			}
	
			else
			{
				Vars.logSec(lngIdOperacion + "|" +  "     Iniciando sendFiles");
				sendFiles();
			}
		}
		else
			putFiles(pendientes);
	}
	
	
	
	/********************************************************************************************
	 * Método para la exportación de datos. Utilizará el PHP para la creación de los archivos
	 * necesarios para la exportación. Esta función es equivalente a la de enviar, sólo que
	 * sin comprimir los ficheros.
	 * @throws java.lang.Exception
	 * 
	 *************************************************************************************************/
	public void enviarExportacion() throws Exception
	{
		
		// Same request loop as enviar, but files are neither zipped nor given a ".zip" suffix, and
		// they are staged in pendienteExportacion.
		Vars.logSec(lngIdOperacion + "|" +  "******* Exportación de datos");
		int i=0;
		Vector pendientes=new Vector();
		
		Vars.logSec(lngIdOperacion + "|" +  "     Creación de los archivos a enviar");
		FrontOut("201:Creando los archivos a enviar",FrontOfficeOut);				

					
		while(true)
		{
			respuestaPhp=php(pagina + "&contador=" +i);
			if(respuestaPhp.indexOf("fin")!=-1)
			{
				break;
			}

			if(respuestaPhp.indexOf("fail")==-1)
			{					
				if(respuestaPhp.indexOf("fail")==-1)
				{
					pendientes.add(respuestaPhp);	
					Vars.logSec(lngIdOperacion + "|" + "     Se tiene que enviar el archivo: " + respuestaPhp + ";");
				}
				else
				{
					FrontOut("505log:Error al crear los archivos. ",FrontOfficeOut);
				}
			
				i++;
			}
			else
			{
				//Generamos un error si no se genera el archivo ni contiene el fin
				FrontOut("505log:Error al crear los archivos. ",FrontOfficeOut);
			}
			
			if(respuestaPhp.indexOf("fail")!=-1)
			{
				FrontOut("505:Error al crear los archivos",FrontOfficeOut);					
			}
			
		}
		//Si el último mensaje contiene el fin
		if(respuestaPhp.indexOf("fin",0)!=-1)
		{
			// putFilesExportacion returns true for an empty list, so this size check is what skips
			// the upload when nothing was generated.
			if(pendientes.size() != 0)
			{
				FrontOut("204:Traspasando archivos al servidor...",FrontOfficeOut);
				
				if(!putFilesExportacion(pendientes))
				{
					//Aquí lo que tenemos que indicar es que da error
					Vars.logSec(lngIdOperacion + "|" +  "*** Error en putFilesExportacion");
					FrontOut("210:fin",FrontOfficeOut);
				}
		
				else
				{
					Vars.logSec(lngIdOperacion + "|" +  "     Iniciando sendFilesExportacion");					
					sendFilesExportacion();
				}
			}
			// After a successful upload sendFilesExportacion has already sent 210:fin, so the
			// front office receives it twice.
			FrontOut("210:fin",FrontOfficeOut);
		}
		else
			putFilesExportacion(pendientes);
	}
	

	
	/**
	 * Uploads everything in the pendiente folder, then deletes the files that at least one server
	 * accepted. Files no server accepted stay there for the next send.
	 */
	public void sendFiles() throws Exception
	{
		Vector pendientes=new Vector();
		Vector enviados=new Vector();
		String tmpName;
	
		Vars.enviando_archivos=true;
		getFiles(pendientes);
		
		if(!pendientes.isEmpty())
		{
			sendFiles(pendientes,false,enviados);
			
		}
		try
		{
			for(int cont=0;cont<enviados.size();cont++)
			{
				// Rebuilds the path with tmpDire's last character as separator. With "/tmp/x/" and
				// "f1.zip" the path is "/tmp/x/pendiente/f1.zip".
				tmpName = new StringBuffer(Vars.tmpDire).append("pendiente").append(Vars.tmpDire.substring(Vars.tmpDire.length()-1,Vars.tmpDire.length())).append(enviados.get(cont)).toString();
				File f1= new File(tmpName);
				Vars.logSec(lngIdOperacion + "|" +  "     Eliminacion del archivo: " + tmpName);
				delete(f1);
				
			}
		}
		catch(Exception e)
		{
			// The first failed delete ends the loop, so the later sent files stay staged and are
			// uploaded again next time.
			Vars.logSec(lngIdOperacion + "|" +  "*** Error en Borrado: " + e.getMessage());
		}
		Vars.enviando_archivos=false;
	
	}
	
	
	
	
	public void sendFilesExportacion() throws Exception
	{
		Vector pendientes=new Vector();
		Vector enviados=new Vector();
		String tmpName;
		
		getFilesExportacion(pendientes);
		
		if(!pendientes.isEmpty())
		{
			sendFilesExportacion(pendientes,false,enviados);		
		}
		
		try
		{
			for(int cont=0;cont<enviados.size();cont++)
			{
				//Borramos los archivos enviados
				tmpName = new StringBuffer(Vars.tmpDire).append("pendienteExportacion/").append(enviados.get(cont)).toString();
				File f1= new File(tmpName);				
				Vars.logSec(lngIdOperacion + "|" +  "     Eliminación del archivo: " + tmpName);
				delete(f1);				
			}
		}
		catch(Exception e)
		{
			Vars.logSec(lngIdOperacion + "|" +  "*** Error en Borrado: " + e.getMessage());
		}		
	}




	
	
	/**
	 * Tries each of the three servers in turn with the full list. enviados gains each file
	 * accepted by any server, without duplicates. A server counts as failed when it cannot
	 * connect, throws, or its last file's code is not 210 or 226. Earlier file results are not
	 * checked. More than two failures means no server got the files.
	 */
	public synchronized void sendFiles( Vector pendientes, boolean delete, Vector enviados) throws Exception
	{
		Vars.enviando_archivos=true;
	
		for (int contador=0;contador<2 && conect==false;contador++)
			conect=conecta(!Vars.useADSL);
	
		if(conect)
		{
			numFTP=0;
			try
			{
				f= new Ftp(v,Vars.ftpIp,lngIdOperacion);
				
				FrontOut("202:Conectando con el FTP 1 (" + Vars.ftpIp + ")",FrontOfficeOut);
				if(f.conecta())
				{
					f.cd();
					FrontOut("203:Enviando los archivos",FrontOfficeOut);
					for(int i=0;i<pendientes.size();i++)
					{
						FrontOut("203:Enviando el archivo " + (i + 1) + " de " + pendientes.size() + " (" + pendientes.get(i) + ")",FrontOfficeOut);
						error= f.putFile((String)pendientes.get(i));
						
						Vars.logSec(lngIdOperacion + "|" +  "     Resultado del envío: " + error);

						if(error==210||error==226)
						{
							enviados.add(pendientes.get(i));
						}
					}
					if(error!=210&&error!=226)
					{
						numFTP++;
					}
					f.desconecta();
				}
				else
					numFTP++;
					
			}
			catch(Exception e)
			{
				numFTP++;
			}
			try
			{
				f= new Ftp(v,Vars.secondFtpIp,lngIdOperacion);
				FrontOut("202:Conectando con el FTP 2 (" + Vars.secondFtpIp +")",FrontOfficeOut);
				if(f.conecta())
				{
					f.cd();
					FrontOut("203:Enviando los archivos",FrontOfficeOut);
					for(int i=0;i<pendientes.size();i++)
					{
						FrontOut("203:Enviando el archivo " + (i + 1) + " de " + pendientes.size() + " (" + pendientes.get(i) + ")",FrontOfficeOut);
						error= f.putFile((String)pendientes.get(i));

						Vars.logSec(lngIdOperacion + "|" +  "     Resultado del envío: " + error);
						if(error==210||error==226)
						{
							if (!enviados.contains(pendientes.get(i)))
								enviados.add(pendientes.get(i));
						}
					}
					if(error!=210&&error!=226)
					{
						numFTP++;
					}
					f.desconecta();
				}
				else
					numFTP++;
					
			}
			catch(Exception e)
			{
				numFTP++;
			}
			try
			{
				f= new Ftp(v,Vars.thirdFtpIp,lngIdOperacion);
				FrontOut("202:Conectando con el FTP 3 (" + Vars.thirdFtpIp + ")",FrontOfficeOut);
				if(f.conecta())
				{
					f.cd();
					FrontOut("203:Enviando los archivos",FrontOfficeOut);
					for(int i=0;i<pendientes.size();i++)
					{
						FrontOut("203:Enviando el archivo " + (i + 1) + " de " + pendientes.size() + " (" + pendientes.get(i) + ")",FrontOfficeOut);
						error= f.putFile((String)pendientes.get(i));

						Vars.logSec(lngIdOperacion + "|" +  "     Resultado del envío: " + error);						
						
						if(error==210||error==226)
						{
							if (!enviados.contains(pendientes.get(i)))
								enviados.add(pendientes.get(i));
						}
					}
					if(error!=210&&error!=226)
					{
						numFTP++;
					}
					f.desconecta();
				}
				else
					numFTP++;
					
			}
			catch(Exception e)
			{
				numFTP++;
			}
			Vars.logSec(lngIdOperacion + "|" +  "     Han fallado " + numFTP + " servidores FTP durante la transmisión");						
			//Si han fallado los tres servidores, se lanza un error
			if(numFTP>2)
			{
				FrontOut("550log:No se ha podido conectar con ningún servidor FTP",FrontOfficeOut);
			}
			else
			{
				FrontOut("210:fin",FrontOfficeOut);
			}
			desconecta();
		}
		else
		{	
			FrontOut("540log:No se ha podido conectar a Internet, vuelva a intentar el envio",FrontOfficeOut);
		}
		
		// notify needs this object's monitor, which the synchronized method holds. It wakes one
		// thread waiting on this object, if any.
		notify();
		Vars.enviando_archivos=false;
	}
	
	
	
	
	/**
	 * Función que sirve para enviar los archivos al servidor de exportación
	 * @throws java.lang.Exception
	 */
	public synchronized void sendFilesExportacion(Vector pendientes, boolean delete, Vector enviados) throws Exception
	{
	
		for (int contador=0;contador<2 && conect==false;contador++)
			conect=conecta(!Vars.useADSL);
	
		if(conect)
		{
			numFTP=0;
			try
			{
				String servidor;
				
				servidor = Vars.ftpIpExportacion;
				
				f= new Ftp(v,servidor,lngIdOperacion);
				FrontOut("202:Conectando con el FTP exportacion " + Vars.ftpIpExportacion,FrontOfficeOut);
				if(f.conecta())
				{
					f.cd();
					FrontOut("203:Enviando los archivos",FrontOfficeOut);
					
					for(int i=0;i<pendientes.size();i++)
					{
						error= f.putFileExportacion((String)pendientes.get(i));
						
						Vars.logSec(lngIdOperacion + "|" +  "     Resultado del envío: " + error);
						
						if(error==210 || error==226 || error==250)
						{
							enviados.add(pendientes.get(i));
						}
					}
					if(error!=210 && error!=226 && error!=250)
					{
						numFTP++;
					}
					f.desconecta();
				}
				else
					numFTP++;
					
			}
			catch(Exception e)
			{
				numFTP++;
			}
	
	
			Vars.logSec(lngIdOperacion + "|" +  "     Han fallado " + numFTP + " servidores FTP durante la transmisión");
			//Si ha fallado el servidor de exportación, se lanza un error
			if(numFTP>0)
			{
				FrontOut("550log:No se ha podido conectar con el servidor FTP de exportación",FrontOfficeOut);
			}
			else
			{
				FrontOut("210:fin",FrontOfficeOut);
			}
			desconecta();
		}
		else
		{	
			FrontOut("540log:No se ha podido conectar a Internet, vuelva a intentar el envio",FrontOfficeOut);
		}
		
		notify();
		
	}
	
	
	
	
	
	/**
	 * Adds every entry name in tmpDire/pendiente to the list, inserting a '/' when tmpDire lacks
	 * one. If the folder is missing it is created and the list stays empty.
	 */
	private void getFiles(Vector pendientes)throws Exception
	{
		String tmpName= Vars.tmpDire;
		
		if(tmpName.charAt(tmpName.length()-1) != '/')
			tmpName= tmpName + "/pendiente/";
		else
			tmpName= tmpName + "pendiente/";
		File f= new File(tmpName);
		if(f.exists() && f.isDirectory())
		{
	
			String listado[]=f.list();
			for(int i=0;i<listado.length;i++)
			{
				pendientes.add(listado[i]);
			}
		}
		else
		{
			
			f.mkdir();
		}
	}
	
	
	/**
	 * Same as getFiles for the pendienteExportacion folder.
	 */
	private void getFilesExportacion(Vector pendientes)throws Exception
	{
		String tmpName= Vars.tmpDire;
		
		if(tmpName.charAt(tmpName.length()-1) != '/')
			tmpName= tmpName + "/pendienteExportacion/";
		else
			tmpName= tmpName + "pendienteExportacion/";
			
		File f= new File(tmpName);
		if(f.exists() && f.isDirectory())
		{
			
			String listado[]=f.list();
			for(int i=0;i<listado.length;i++)
			{
				pendientes.add(listado[i]);
			}
		}
		else
		{
			f.mkdir();
		}
	}





	/**
	 * Copies each generated zip from tmpDire into pendiente. With tmpDire "/tmp/x/" and name "f1",
	 * "/tmp/x/f1.zip" goes to "/tmp/x/pendiente/f1.zip". The source path joins tmpDire and the
	 * name with no separator. Returns false for an empty list. A failed copy throws out of enviar.
	 */
	private boolean putFiles(Vector pendientes)throws Exception
	{
		File f1,f2;
		String aux= Vars.tmpDire;
		if(pendientes.size()==0)
		{

			return false;
		}

		String tmpName=null;
		if(aux.charAt(aux.length()-1) != '/')
		{
			tmpName = aux + "/pendiente/";
		}
		else
		{
			tmpName = aux + "pendiente/";
		}
		f1= new File(tmpName);
		if((!f1.exists()) || (!f1.isDirectory()))
		{
			// mkdir creates only the last folder, so tmpDire itself must already exist.
			f1.mkdir();

		}
		for(int i=0;i<pendientes.size();i++)
		{
			f1= new File(aux+pendientes.get(i)+".zip");
			
			f2= new File(tmpName+pendientes.get(i) +".zip");
			copyFile(f1,f2);
		}
		return true;
	}
	
	
	
	
	
	/**
	 * Same staging without the ".zip" suffix. An empty list returns true here.
	 */
	private boolean putFilesExportacion(Vector pendientes)throws Exception
	{
		File f1,f2;
		
		String aux= Vars.tmpDire;
		Vars.logSec(lngIdOperacion + "|" +  "Se van a traspasar " + pendientes.size() + " archivos");
		if(pendientes.size()==0)
		{

			return true;
		}

		String tmpName=null;
		if(aux.charAt(aux.length()-1) != '/')
		{
			tmpName = aux + "/pendienteExportacion/";
		}
		else
		{
			tmpName = aux + "pendienteExportacion/";
		}
		f1= new File(tmpName);
		if((!f1.exists()) || (!f1.isDirectory()))
			f1.mkdir();
			
		for(int i=0;i<pendientes.size();i++)
		{
			
			f1= new File(aux+pendientes.get(i));
			f2= new File(tmpName+pendientes.get(i));
			copyFile(f1,f2);
		}
		return true;
	}
	
	


	/**
	 * Copies in 1024-byte blocks until read returns -1. The target is created or overwritten.
	 */
	public void copyFile(File f1, File f2)throws Exception
	{
		FileInputStream in = new FileInputStream(f1);
		FileOutputStream out = new FileOutputStream(f2);
		byte[] buf = new byte[1024];
		int len;
		while ((len = in.read(buf)) != -1)
		{
			out.write(buf, 0, len);
		}
		in.close();
		out.close();
	}


	/**
	 * A directory target is emptied recursively, but the directory itself is left in place.
	 */
	public void delete(File target) throws Exception
	{
		Vars.logSec(lngIdOperacion + "|" +  "     Iniciando borrado del archivo " + target.toString());
		if (target.isDirectory())
			deleteDirectory(target);
		else
			deleteFile(target);
	}

	/**
	 * Subfolders are emptied first, because File.delete only removes empty directories. The first
	 * failure throws and stops the walk.
	 */
	protected void deleteDirectory(File targetDirectory)throws Exception
	{
		File[] allContents = targetDirectory.listFiles();
		int i=0;
		for(i=0;i<allContents.length;i++)
		{
			if (allContents[i].isDirectory())
			{
				deleteDirectory(allContents[i]);

				boolean success = allContents[i].delete();
				if (!success)
				{
					throw new Exception("Can't delete directory '"+allContents[i]+"'.");

				}
			}
			else
				deleteFile(allContents[i]);
		}
	}

	/**
	 * File.delete reports failure only by returning false, so it is turned into an exception here.
	 */
	protected void deleteFile(File fileName)throws Exception
	{
		boolean control = fileName.delete();
		if(!control)
			throw new Exception("Can't delete file '"+fileName+"'.");

	}
}
