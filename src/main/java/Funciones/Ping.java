package Funciones;

import Variables.Vars;

import java.io.BufferedWriter;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * Listens on pingPort and answers every connection on its own thread. The accept loop ends only on
 * an exception.
 */
public class Ping implements Runnable {

  ServerSocket ss;
  Socket cliente;
  BufferedWriter sout;
  Vars v;
  public Ping(Vars v) {
    this.v = v;
  }


  public void run() {
    ss = null;
    cliente = null;


    try {

      ss = new ServerSocket(Integer.parseInt(v.pingPort));

      //Por cada conexión entrante se lanza un hilo que responde al ping
      for (;;) {

        cliente = ss.accept();

        Vars.logSec("Ping!");

        PingServerSocket s = new PingServerSocket(v, cliente);

        new Thread(s).start();

      }

    }

    catch (UnknownHostException uh) {
      Vars.logSec("*** HOST Error en el Ping Server: "+uh.getMessage());
    }

    catch (IOException e) {
      Vars.logSec("*** IO Error en el Ping Server: "+e.getMessage());
    }

    catch (Exception e) {
      Vars.logSec("*** Error en el Ping Server: "+e.getMessage());
    }

    finally {
      try {
        // cliente is null if no connection was ever accepted; the server socket is closed anyway.
        if (cliente != null)
          cliente.close();
        ss.close();
      }

      catch (Exception e) {
        Vars.logSec("*** Error en el Ping Server al cerrar la comunicacion: "+e.getMessage());
      }
    }

  }

}
