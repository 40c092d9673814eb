/*
 * Serves one accepted ping connection by writing the fixed text "ViewOffice" and closing the
 * socket; each instance handles a single client on its own thread.
 */
package Funciones;

import Variables.Vars;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.net.UnknownHostException;

class PingServerSocket implements Runnable {

  Socket cliente;
  Vars v;
  BufferedWriter sout;

  public PingServerSocket(Vars v, Socket cliente) {

    this.v = v;
    this.cliente = cliente;

  }


  public void run() {


    try {
      sout=new BufferedWriter(new OutputStreamWriter(cliente.getOutputStream()));
      // No line terminator or length prefix is sent, so the client sees the text followed by end
      // of stream when the socket closes.
      sout.write("ViewOffice");
      sout.flush();
    }

    catch (UnknownHostException uh) {
      Vars.logSec("*** HOST Error en el Ping Server Socket: "+uh.getMessage());
    }

    catch (IOException e) {
      Vars.logSec("*** IO Error en el IP Server Socket: "+e.getMessage());
    }

    catch (Exception e) {
      Vars.logSec("*** Error en el IP Server Socket: "+e.getMessage());
    }

    finally {
      try {
        sout.close();
        cliente.close();
      }

      catch (Exception e) {
        Vars.logSec("*** Error en el IP Server Socket: no se ha podido cerrar la comunicacion "+e.getMessage());
      }
    }
  }

}
