package Funciones;

import Variables.Vars;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;

public class ViewConta {

 Vars v;

 public ViewConta(Vars v)
 {
  this.v=v;
 }

 /**
  * Sends a bare GET with no protocol version to the local server on puertoApache. Success requires
  * the first reply line to equal "Respuesta:ok", ignoring case. If the stream closes before a line
  * arrives, readLine returns null and the copy throws, which is caught and logged, and the
  * connection is closed.
  */
 public void ActView()
 {
  String var_get,resp;
  Socket conta=null;
  BufferedWriter salida;
  BufferedReader entrada;

  var_get=Vars.dirInstalacionPrograma+"/traspaso/act_view/act_view.php";
  try
  {
   //Conectamos con Apache
   conta=new Socket("localhost", Integer.parseInt(Vars.puertoApache));
   //Creamos IO Streams para la comunicación con Apache
   entrada=new BufferedReader(new InputStreamReader(conta.getInputStream()));
   salida=new BufferedWriter(new OutputStreamWriter(conta.getOutputStream()));

   //Cojemos o enviamos los datos que Apache nos pide
   salida.write("GET "+var_get+"?user=NetOffice\n");
   salida.flush();
   resp=new String(entrada.readLine());
   if (resp.equalsIgnoreCase("Respuesta:ok"))
   {
    Vars.logSec("ViewConta Actualizado Correctamente.");
   }
   else
   {
    Vars.logSec("Error Actualizando ViewConta: "+resp);
   }
   //Cerramos todo
   entrada.close();
   salida.close();
   conta.close();
  }
  catch(Exception e)
  {
   Vars.logSec("Error al actualizar ViewConta: "+e.getMessage());
   try { conta.close(); } catch (Exception e2) { }
  }
 }

}
