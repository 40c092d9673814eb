/*
 * Wraps one edtFTPj FTPClient connection and exposes connecting, login, directory change, transfer
 * type, listing, upload, download, delete and quit. Each method that talks to the server catches
 * the library's FTPException and throws the application's FTPException with the same message and
 * the server reply code as text, while IOException passes through unchanged. The constructor opens
 * the connection, so every other instance call depends on it having succeeded. The stored
 * operation id prefixes the log lines this class writes through Vars.logSec.
 */
package FTPClient;

import Exceptions.FTPException;

import Variables.Vars;

import com.enterprisedt.net.ftp.FTPClient;
import com.enterprisedt.net.ftp.FTPConnectMode;
import com.enterprisedt.net.ftp.FTPReply;
import com.enterprisedt.net.ftp.FTPTransferType;

import java.io.IOException;

/**
 * Sesión FTP con un servidor, sobre el cliente de edtFTPj. Los errores del protocolo se
 * devuelven como Exceptions.FTPException con el código de respuesta del servidor.
 */
public class FTPClient_2 {

	/**
	 * Library client created by the constructor and used by every instance method except the two
	 * SOCKS setters.
	 */
	FTPClient cliente;
	/**
	 * Operation id written with a "|" at the start of both log lines this class produces.
	 */
	long lngIdOperacion;

	//Conecta con el servidor; timeout en segundos
	public FTPClient_2(String host, int puerto, Vars v, boolean grabar_status, long lngIdOperacion, int timeout) throws FTPException, IOException {
		this.lngIdOperacion = lngIdOperacion;
		try {
			// timeout arrives in seconds and the library takes milliseconds, so 30 becomes 30000.
			cliente = new FTPClient(host, puerto, timeout * 1000);
			// Logged only when the library constructor returned without throwing.
			Vars.logSec(lngIdOperacion + "|" + "     Conectado al servidor FTP " + host + ":" + puerto);
		} catch (com.enterprisedt.net.ftp.FTPException e) {
			// Only the message and the numeric reply code, converted to a String, carry over to
			// the thrown exception.
			throw new FTPException(e.getMessage(), String.valueOf(e.getReplyCode()));
		}
	}

	/**
	 * Static library call, so the proxy settings are not tied to this connection; the port comes
	 * before the host, as in the library method.
	 */
	public void initSOCKS(String puerto, String host) {
		FTPClient.initSOCKS(puerto, host);
	}

	public void initSOCKSAuthentication(String usuario, String clave) {
		FTPClient.initSOCKSAuthentication(usuario, clave);
	}

	public void login(String usuario, String clave) throws FTPException, IOException {
		try {
			cliente.login(usuario, clave);
		} catch (com.enterprisedt.net.ftp.FTPException e) {
			throw new FTPException(e.getMessage(), String.valueOf(e.getReplyCode()));
		}
	}

	/**
	 * Chooses active or passive data connections for the transfers that follow.
	 */
	public void setConnectMode(FTPConnectMode modo) {
		cliente.setConnectMode(modo);
	}

	public void chdir(String directorio) throws FTPException, IOException {
		try {
			cliente.chdir(directorio);
		} catch (com.enterprisedt.net.ftp.FTPException e) {
			throw new FTPException(e.getMessage(), String.valueOf(e.getReplyCode()));
		}
	}

	public void setType(FTPTransferType tipo) throws FTPException, IOException {
		try {
			cliente.setType(tipo);
		} catch (com.enterprisedt.net.ftp.FTPException e) {
			throw new FTPException(e.getMessage(), String.valueOf(e.getReplyCode()));
		}
	}

	//Líneas del listado del directorio actual
	public String[] dir(boolean completo) throws FTPException, IOException {
		try {
			// A null directory lists the current one; completo asks for full listing lines instead
			// of bare names.
			return cliente.dir(null, completo);
		} catch (com.enterprisedt.net.ftp.FTPException e) {
			throw new FTPException(e.getMessage(), String.valueOf(e.getReplyCode()));
		}
	}

	public void put(String local, String remoto, boolean anadir) throws FTPException, IOException {
		try {
			// With anadir set, the data is appended to the remote file instead of replacing it.
			cliente.put(local, remoto, anadir);
		} catch (com.enterprisedt.net.ftp.FTPException e) {
			throw new FTPException(e.getMessage(), String.valueOf(e.getReplyCode()));
		}
	}

	public void get(String local, String remoto, int tamano) throws FTPException, IOException {
		// tamano only appears in this log line; the download itself neither checks nor limits it.
		Vars.logSec(lngIdOperacion + "|" + "     Descarga del archivo " + remoto + " (" + tamano + " bytes) en " + local);
		try {
			cliente.get(local, remoto);
		} catch (com.enterprisedt.net.ftp.FTPException e) {
			throw new FTPException(e.getMessage(), String.valueOf(e.getReplyCode()));
		}
	}

	public void delete(String remoto) throws FTPException, IOException {
		try {
			cliente.delete(remoto);
		} catch (com.enterprisedt.net.ftp.FTPException e) {
			throw new FTPException(e.getMessage(), String.valueOf(e.getReplyCode()));
		}
	}

	/**
	 * Lets callers read the server's last accepted reply, such as the code of a finished transfer.
	 */
	public FTPReply getLastValidReply() {
		return cliente.getLastValidReply();
	}

	public void quit() throws FTPException, IOException {
		try {
			cliente.quit();
		} catch (com.enterprisedt.net.ftp.FTPException e) {
			throw new FTPException(e.getMessage(), String.valueOf(e.getReplyCode()));
		}
	}
}
