/**
 * Los servidores FTP de NetOffice: Apache FtpServer en el puerto 21 de ftpIp, secondFtpIp,
 * thirdFtpIp y ftpIpExportacion, con una cuenta para cada uno (usr, user2, user3 y
 * usrExportacion de conf.no). La carpeta de cada cuenta es ftp/<usuario> en la carpeta de estado,
 * y dentro está su ftpPath.
 */
import java.io.File;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

public class ServidoresFtp {

	public static FtpServer inicia(Map conf, File estado) throws Exception {
		FtpServerFactory fabrica = new FtpServerFactory();
		UserManager usuarios = new PropertiesUserManagerFactory().createUserManager();
		String[][] cuentas = {
			{ "usr", "pass", "ftpPath" },
			{ "user2", "pass2", "ftpPath2" },
			{ "user3", "pass3", "ftpPath3" },
			{ "usrExportacion", "passExportacion", "ftpPathExportacion" } };
		for (int i = 0; i < cuentas.length; i++) {
			BaseUser usuario = new BaseUser();
			usuario.setName(Sustitutos.valor(conf, cuentas[i][0], cuentas[i][0]));
			usuario.setPassword(Sustitutos.valor(conf, cuentas[i][1], ""));
			File casa = new File(estado, "ftp/" + usuario.getName());
			new File(casa, Sustitutos.valor(conf, cuentas[i][2], "")).mkdirs();
			usuario.setHomeDirectory(casa.getAbsolutePath());
			usuario.setAuthorities(Arrays.asList(new Authority[] { new WritePermission() }));
			usuarios.save(usuario);
		}
		fabrica.setUserManager(usuarios);
		//Una escucha en el puerto 21 de cada dirección de servidor
		Set ips = new LinkedHashSet();
		String[] claves = { "ftpIp", "secondFtpIp", "thirdFtpIp", "ftpIpExportacion" };
		for (int i = 0; i < claves.length; i++)
			ips.add(Sustitutos.valor(conf, claves[i], "127.0.0.1"));
		int n = 0;
		for (Object ip : ips) {
			ListenerFactory escucha = new ListenerFactory();
			escucha.setServerAddress((String) ip);
			escucha.setPort(21);
			fabrica.addListener(n++ == 0 ? "default" : "ftp" + n, escucha.createListener());
		}
		FtpServer servidor = fabrica.createServer();
		servidor.start();
		return servidor;
	}
}
