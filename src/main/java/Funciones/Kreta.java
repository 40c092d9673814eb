/*
 * Configures and reads time-clock devices reached over TCP or UDP, one device at a time, from a
 * comma-separated list of addresses. Sync connects to each device, sets its mode and clock, pushes
 * a fixed set of option values, and replaces its incidence list with the lines of a local file.
 * Read asks each device how many records are pending, pulls them one by one, and forwards each to
 * a local PHP page through Processa, acknowledging the record only when the page accepts it.
 * conecta fills the shared connection fields, enviar uses them, and desconecta releases them, so
 * each device is handled as conecta, then enviar calls, then desconecta.
 */
package Funciones;

import Variables.Vars;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.Vector;

public class Kreta
{

 /**
  * Holds a code, value and text; device options use all three, while incidences put their
  * 4-character code in opcion and their text in descripcion, leaving valor empty.
  */
 private class KretaParam
 {
  public String opcion;
  public String valor;
  public String descripcion;

  public KretaParam(String opcion,String valor,String descripcion)
  {
   this.opcion=opcion;
   this.valor=valor;
   this.descripcion=descripcion;
  }

 }

 Vars v;
 Enumeration listaPuertos;
 DataInputStream entrada;
 PrintStream salida;
 byte bytes[];
 boolean conectat;
 /**
  * Transport selector copied from KretaPorIP: "S" means TCP, "SU" means UDP, and any other value
  * goes to conectaSerie.
  */
 String IP;
 Socket sock;
 DatagramSocket sock_udp;
 /**
  * Device addresses in list order; Sync and Read visit them in this order.
  */
 Vector direcciones_ip=new Vector();
 public Kreta(Vars v)
 {
  Vars.logSec("Creant Thread Kreta");
  this.v=v;
  conectat=false;
  IP=Vars.KretaPorIP;
  //Sacamos la lista de direcciones IP
  int inicio=0;
  // Each comma ends one address, and the text after the last comma is added after the loop, so
  // "A,B" yields "A" and "B". An empty KretaIP yields one empty entry, and "A,,B" yields an empty
  // middle entry.
  for (int i=Vars.KretaIP.indexOf(",");i!=-1;i=Vars.KretaIP.indexOf(",",inicio))
  {
   direcciones_ip.add(Vars.KretaIP.substring(inicio,i));
   inicio=i+1;
  }

  //Añadimos la última
  direcciones_ip.add(Vars.KretaIP.substring(inicio,Vars.KretaIP.length()));


 }

 /**
  * A device that fails to connect is skipped. A command that throws ends the work for that device,
  * but the finally block still disconnects it before the next one.
  */
 public void Sync() 
 {

  String respuesta;
  KretaParam param;
  Vector param_ok=new Vector();
  Vector vec=new Vector();
  KretaParam incidencia=null;

  Vars.logSec("Executant Sync Kreta");
  for(Iterator it=direcciones_ip.iterator();it.hasNext();)
  {
   if(conecta((String)it.next()))
   {
    try
    {
     //Primero establecemos el puerto como de verdad
     respuesta=enviar("3110D00");
     // "41111" is the acknowledgement checked for each "311" option command and for the clock
     // command. Any other reply is only logged, and the sequence continues.
     if (respuesta.compareTo("41111")==0)
     {
      Vars.logSec("Mód. Kreta, Configuración para puerto serie OK");
     }
     else
     {
      Vars.logSec("Mód. Kreta, Configuración para puerto serie ERROR: "+respuesta);
     }

     //Establecemos la fecha y hora actuales
     Vars.logSec("Vamos a establecer la fecha y hora");
     Calendar cal=new GregorianCalendar();
     cal.setTime(new Date());
     int mes_ini=cal.get(Calendar.MONTH);
     String mes=String.valueOf(mes_ini+1);
     if (mes.length()<2)mes="0"+mes;
     // Calendar numbers Sunday as 1 through Saturday as 7, so subtracting 1 and mapping 0 to 7
     // gives Monday 1 through Sunday 7.
     int dia=cal.get(Calendar.DAY_OF_WEEK)-1;
     if (dia==0)dia=7;
     String fecha_act=new Date().toString();
     Vars.logSec("Fecha actual: "+fecha_act);
     // Date.toString has the form "EEE MMM dd HH:mm:ss zzz yyyy". The last two characters give the
     // year, and the fixed offsets 8, 11, 14 and 17 give the day, hour, minute and second, so the
     // result reads yyMMddHHmmss.
     String fecha_hora=fecha_act.substring(fecha_act.length()-2,fecha_act.length())+mes+fecha_act.substring(8,10)+fecha_act.substring(11,13)+fecha_act.substring(14,16)+fecha_act.substring(17,19);
     Vars.logSec("Establecemos la fecha y hora actuales: "+fecha_hora);
     // The weekday is padded to two digits with "0", so Monday is sent as "01" and Sunday as "07".
     respuesta=enviar("504"+fecha_hora+"0"+dia);
     if (respuesta.compareTo("41111")==0)
     {
      Vars.logSec("Mód. Kreta, Establecer fecha y hora OK");
     }
     else
     {
      Vars.logSec("Mód. Kreta, Establecer fecha y hora ERROR: "+respuesta);
     }

     //Las opciones y las incidencias de cada reloj empiezan vacías
     param_ok.clear();
     // Both lists are rebuilt for every device, so each device gets the same options, and the
     // incidence file is read again for each one.
     vec.clear();
     param_ok.add(new KretaParam("01","01","Control de presencia"));
     param_ok.add(new KretaParam("02","00","Control de acceso"));
     param_ok.add(new KretaParam("03","00","Anti passback"));
     param_ok.add(new KretaParam("04","00","Fichaje masivo"));
     param_ok.add(new KretaParam("05","00","Lector auxiliar"));
     param_ok.add(new KretaParam("06","00","Funcionamiento con horarios"));
     param_ok.add(new KretaParam("07","01","Auxiliar salir siempre"));
     param_ok.add(new KretaParam("08","01","Registrar errores"));
     param_ok.add(new KretaParam("0F","00","Desactivación de la alarma"));
     param_ok.add(new KretaParam("10","00","Alarma disparada"));

     //Establecemos los parámetros de configuración de los relojes
     for (Iterator it2=param_ok.iterator();it2.hasNext();)
     {
      param=(KretaParam)it2.next();
      // Frame example: "Control de presencia" with opcion "01" and valor "01" is sent as
      // "3110101".
      respuesta=enviar("311"+param.opcion+param.valor);
      if (respuesta.compareTo("41111")==0)
      {
       Vars.logSec("Mód. Kreta, "+param.descripcion+" = "+param.valor+": OK");
      }
      else
      {
       Vars.logSec("Mód. Kreta, "+param.descripcion+" = "+param.valor+": ERROR: "+respuesta);
      }
     }


     //Enviamos las incidencias
     try
     {
      File f=new File(Vars.tmpDire+"incidencias.kreta");
      if (f.exists())
      {
       // The whole file is parsed before the erase is sent. A line shorter than 4 chars throws,
       // which skips the erase and leaves the device list unchanged, and the file is closed. An
       // empty file still erases and sends nothing.
       BufferedReader b=new BufferedReader(new FileReader(Vars.tmpDire+"incidencias.kreta"));
       try
       {
       while(b.ready())
       {
        String linea=b.readLine();
        // The first four characters become the code and the rest become the text. For example, the
        // line "0012Text" gives code "0012" and text "Text".
        vec.add(new KretaParam(linea.substring(0,4),"",linea.substring(4,linea.length())));
       }
       }
       finally
       {
        b.close();
       }

       //Borramos la base de datos en el Kreta
       respuesta=enviar("541");
       // The erase command is acknowledged with "64111" rather than "41111", and each incidence
       // below with "64411".
       if (respuesta.compareTo("64111")==0)
       {
        Vars.logSec("Mód. Kreta, Borrar base de datos: OK");
       }
       else
       {
        Vars.logSec("Mód. Kreta, Borrar base de datos: ERROR: "+respuesta);
       }

       for(Iterator it3=vec.iterator();it3.hasNext();)
       {
        incidencia=(KretaParam)it3.next();
        // Code and text are joined with no separator, so the line "0012Text" is sent as
        // "5440012Text".
        respuesta=enviar("544"+incidencia.opcion+incidencia.descripcion);
        if (respuesta.compareTo("64411")==0)
        {
         Vars.logSec("Mód. Kreta, Grabación incidencia "+incidencia.opcion+": "+incidencia.descripcion+": OK");
        }
        else
        {
         Vars.logSec("Mód. Kreta, Grabación incidencia "+incidencia.opcion+": "+incidencia.descripcion+": ERROR: "+respuesta);
        }
       }
      }
     }
     catch(Exception e)
     {
      Vars.logSec("Ha ocurrido un error al intentar enviar las incidencias al Kreta: "+e.getMessage());
     }
    }
    catch(Exception e)
    {
     // Exceptions from the incidence block are caught inside, so this catch handles failures from
     // the mode, clock and option commands.
     Vars.logSec("Error en Kreta.Sync: "+e.getMessage());
    }
    finally
    {
     desconecta();
    }
   }
  }
 }

 /**
  * The pending count comes from the reply to "585". Each record is then requested with "587" and
  * confirmed with "582" only after Processa succeeds.
  */
 public void Read()
 {
  String respuesta1;
  String respuesta2;
  Integer resp2;
  String prog="585";
  String ack="587";
  String ack2="582";

  Vars.logSec("Executant Read Kreta");
  for(Iterator it=direcciones_ip.iterator();it.hasNext();)
  {

   conectat=conecta((String)it.next());
   if (conectat)
   {
    try
    {
     respuesta2=enviar(prog);
     // Everything after the first three reply characters is read as hexadecimal, so a tail of "1F"
     // means 31 records. A reply shorter than three characters, or a non-hex tail, throws and is
     // logged below.
     respuesta1=respuesta2.substring(3,respuesta2.length());
     resp2=Integer.valueOf(respuesta1,16);
     Vars.logSec("el contador esta a "+resp2.toString());
     for (int i=0;i<resp2.intValue();i++)
     {
      respuesta1=enviar(ack);
      if (Processa(respuesta1))
      {
       enviar(ack2);
      }
      else
      {
       Vars.logSec(respuesta1);
       // Setting i to the count ends the loop, so after a rejected record no later record is
       // requested from that device.
       i=resp2.intValue();
      }
     }
    }
    catch(Exception e)
    {
     Vars.logSec("Error en Kreta.Read: "+e.getMessage());
    }
    finally
    {
     desconecta();
    }

   }
  }

 }

 

 /**
  * The "S" branch closes the TCP streams and socket, and the "SU" branch closes the UDP socket.
  * With any other transport selector, nothing is closed.
  */
 private void desconecta()
 {
  try
  {
   //Cerramos la conexión con el Kreta
   if (IP.equals("S"))
   {
    entrada.close();
    salida.close();
    sock.close();
   }
   if (IP.equals("SU"))
   {
    Vars.logSec("Cerrando conexion UDP con Kreta");
try{
  sock_udp.disconnect();
    sock_udp.close();
Vars.logSec("Borro el socket.");
 // conectaIP treats a non-null sock_udp as still open and closes it before binding again.
 sock_udp=null;
    Vars.logSec("Conexion UDP con Kreta cerrada correctamente");
}
catch(Exception e){
Vars.logSec("Error al cerrar la conexion UDP con Kreta: "+e.getMessage());
}
   }
  }
  
  catch(IOException e)
  {
   Vars.logSec("Error al cerrar la conexion TCP con Kreta: "+e.getMessage());
  }
 }

 /**
  * Every device in the list uses the same transport, because the choice depends only on the IP
  * field.
  */
 private boolean conecta(String IP_final)
 {
  Vars.logSec("conecta");
  //AQUÍ Vamos a ver lo de la conexión: por TCP, UDP o puerto serie
  if (IP.equals("S")||IP.equals("SU"))
  {
   //conexión IP
   return conectaIP(IP_final);
  }
  else
  {
   //conexión serie
   return conectaSerie();
  }
 }

 /**
  * Returns true only when the socket is created and, for UDP, connected. Any exception, including
  * a non-numeric KretaPuerto, is logged and gives false.
  */
 private boolean conectaIP(String IP_final)
 {
  boolean retorno=false;
  try
  {
   if (IP.equals("S"))
   {
    //Por ethernet TCP
    Vars.logSec("En módulo Kreta: voy a conectar con la IP "+IP_final+", en el puerto "+Vars.KretaPuerto+" mediante TCP");
    sock=new Socket(IP_final,Integer.parseInt(Vars.KretaPuerto));
    entrada=new DataInputStream(sock.getInputStream());
    salida=new PrintStream(sock.getOutputStream());
   }
   else
   {
    //Por ethernet UDP
    Vars.logSec("En módulo Kreta: voy a conectar con la IP "+IP_final+", en el puerto "+Vars.KretaPuerto+" mediante UDP");
    // The UDP socket always binds the same local port, so an earlier socket still holding it would
    // make the new bind fail.
    if (sock_udp!=null)desconecta();
    Vars.logSec("Intento conectar en el puerto "+(Integer.parseInt(Vars.KretaPuerto)+1));
    // The local port is KretaPuerto plus one and the remote port is KretaPuerto, so with "3001"
    // the socket listens on 3002 and sends to 3001.
    sock_udp=new DatagramSocket(Integer.parseInt(Vars.KretaPuerto)+1);
    sock_udp.connect(InetAddress.getByName(IP_final),Integer.parseInt(Vars.KretaPuerto));
   }
   retorno=true;
   Vars.logSec("Conexión con el módulo Kreta inicializada correctamente");
  }
  catch (SocketException s)
  {
   Vars.logSec("SocketException: Imposible realizar la conexión con la IP "+IP_final+", en el puerto "+Vars.KretaPuerto+". Error: "+s.getMessage());
  }
  catch (SecurityException s)
  {
   Vars.logSec("SecurityException: Imposible realizar la conexión con la IP "+IP_final+", en el puerto "+Vars.KretaPuerto+". Error: "+s.getMessage());
  }
  catch (Exception e)
  {
   Vars.logSec("Exception: Imposible realizar la conexión con la IP "+IP_final+", en el puerto "+Vars.KretaPuerto+". Error: "+e.getMessage());
  }
  return retorno;
 }

 private boolean conectaSerie()
 {
  // Serial mode always returns false, so Sync and Read do no work for any device when it is
  // selected.
  return false;
 }

 

 /**
  * Sends one STX/ETX framed command and returns the reply with whitespace and NUL chars removed. A
  * UDP timeout after 500 ms throws. An IOException is logged and thrown again, so no empty reply
  * is taken for an answer. Replies over 1024 bytes are cut off.
  */
 private String enviar(String cadena)throws Exception
 {
  String llamada;
  String respu;
  byte buffer[]=new byte[1024];
  int i=0;
  Vars.logSec("Vamos a enviar la llamada:"+cadena);
  try
  {
   //La trama va delimitada por STX (0x02) y ETX (0x03)
   llamada=(char)2+cadena+(char)3;
   if (IP.equals("SU"))
   {
    Vars.logSec("Envio: "+llamada+" mediante UDP");

    //Utilizando UDP
    sock_udp.send(new DatagramPacket(llamada.getBytes("ISO-8859-1"),llamada.length()));
    try
    {
     // The pause before waiting for the reply is 100 ms for UDP and 1000 ms for TCP or serial.
     Thread.sleep(100);
    }
    catch(InterruptedException ie){}

   }
   else
   {
    Vars.logSec("Envio: "+llamada+" mediante TCP o Puerto serie");
    salida.print(llamada);
    try
    {
     Thread.sleep(1000);
    }
    catch(InterruptedException ie){}
   }
   if (IP.equals("SU"))
   {
    Vars.logSec("Espero respuesta en el puerto UDP");
    DatagramPacket p=new DatagramPacket(buffer,buffer.length);
    sock_udp.setSoTimeout(500);
    try
    {
     sock_udp.receive(p);
     // getData returns the packet's backing array, so bytes the datagram did not fill stay zero
     // and are stripped later as NUL characters.
     buffer=p.getData();
     Vars.logSec("Sleep");
     Thread.sleep(100);
     Vars.logSec("Fin de sleep");
    }
    catch(InterruptedException e)
    {
     Vars.logSec("InterruptedException: "+e.getMessage());
    }
    catch(Exception e)
    {
     throw new Exception("Error de conexión: "+e.getMessage());
    }
   }
   else
   {
    //Suponemos TCP aquí o puerto serie
    Vars.logSec("Espero respuesta en el puerto TCP o Serie");
    // A single read call fills as much of the buffer as has arrived at that moment.
    entrada.read(buffer);
    try
    {
     Thread.sleep(1000);
    }
    catch(InterruptedException ie){}
   }
   // trim drops every character at or below space at both ends, which covers the STX and ETX frame
   // bytes and trailing zeros, so a reply compares as bare text such as "41111".
   respu=new String(buffer).trim();
   Vars.logSec("Recibo: "+respu);
  }
  catch (IOException ioe)
  {
   Vars.logSec("ERROR DE CONEXIÓN: "+ioe.getMessage());
   throw ioe;
  }

  //Retornamos la respuesta sin caracteres nulos
  respu=new String(buffer).trim();
  while(respu.indexOf(0)!=-1)
  {
   i=respu.indexOf(0);
   respu=respu.substring(0,i)+respu.substring(i+1,respu.length());
  }
  Vars.logSec("Resultat de l'enviament: "+respu);
  return respu;

 }



 /**
  * Returns true only when the PHP page reports "ok". Any connection or read failure is logged and
  * gives false, which makes Read stop requesting records.
  */
 private boolean Processa(String linea)
 {
  BufferedWriter salida;
  BufferedReader entrada;
  int salir=0;
  boolean retorno=false;
  Socket s=null;
  String cad0="";

  try
  {
   // The record is URL-encoded with the platform default charset so it fits in the query string of
   // the GET line.
   String cadena=URLEncoder.encode(linea,Charset.defaultCharset().name());
   s = new Socket("localhost", Integer.parseInt(Vars.puertoApache));
   salida = new BufferedWriter(new OutputStreamWriter(s.getOutputStream()));
   entrada = new BufferedReader(new InputStreamReader(s.getInputStream()));
   Vars.logSec("Voy a hacer el get: GET "+Vars.dirInstalacionPrograma+"/env_rec/read_kreta/importa.php?1=1&user=NetOffice&cadena="+cadena);
   salida.write("GET "+Vars.dirInstalacionPrograma+"/env_rec/read_kreta/importa.php?1=1&user=NetOffice&cadena="+cadena+"\n");
   salida.flush();
   // Lines are read until one contains "respuesta:" or until a "404" or "parse error" line is
   // seen. If the stream ends first, readLine returns null and the check throws, which the catch
   // turns into false.
   while (cad0.indexOf("respuesta:")==-1&&salir==0)
   {
    cad0=entrada.readLine();
    Vars.logSec("Busco respuesta"+cad0);
    if (cad0.indexOf("404")!=-1)salir=1;
    if (cad0.indexOf("parse error")!=-1)salir=1;
   }

   // The match is a substring test on the line that ended the loop, so any line containing both
   // "respuesta:" and "ok" counts as success.
   if (cad0.indexOf("ok")!=-1)
   {
    cad0=entrada.readLine();
    Vars.logSec("Miro la respuesta"+cad0);
    retorno=true;
   }
   else
   {
    Vars.logSec("En la pagina he leido incorrectamente: "+cad0);
   }
  }
  catch (Exception e)
  {
   Vars.logSec("No se ha podido contactar con el PHP. El error es: "+e.getMessage());
  }
  finally
  {
   //Una conexión por fichaje, que se cierra al acabar
   try
   {
    // Closing the socket also closes the reader and writer built on its streams.
    if (s!=null) s.close();
   }
   catch (Exception e)
   {
   }
  }

  return retorno;
 }
}
