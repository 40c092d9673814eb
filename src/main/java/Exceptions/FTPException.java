package Exceptions;

/**
 * Clase derivada de <CODE>Exception</CODE> para controlar los errores que
 * ocurren en las sesiones FTP.
 */
public class FTPException extends Exception {

    private static String cvsId = "@(#)$Id: FTPException.java,v 1.4 2002/11/19 22:01:25 devuser Exp $";
    /**
     * -1 means there is no usable reply code; constructors without ReplyCode keep it.
     */
    private int replyCode = -1;

    /**
     * Construye un nuevo objeto <A href="FTPException.html">FTPException</A>
     *
     * @param Message Indica el mensaje de la excepción.
     */
    public FTPException(String Message) {
        super(Message);
    }

    /**
     * Construye un nuevo objeto <A href="FTPException.html">FTPException</A>
     *
     * @param Message Indica el mensaje de la excepción.
     * @param ReplyCode Este código será parseado a un entero (-1 si no es válido).
     */
    public FTPException(String Message, String ReplyCode) {
        super(Message);
        try {
            // "550" gives 550, while null, empty or text like "5x0" falls back to -1.
            this.replyCode = Integer.parseInt(ReplyCode);
        } catch (NumberFormatException e) {
            this.replyCode = -1;
        }
    }

    /**
     * Construye un nuevo objeto <A href="FTPException.html">FTPException</A>
     * con un mensaje por defecto.
     */
    public FTPException() {
        super("Error desconocido del Cliente FTP");
    }

    /**
     * Devuelve el código de la respuesta FTP que se ha parseado a entero
     *
     * @return El código de respuesta FTP parseado a entero
     */
    public int getReplyCode() {
        // Check for -1 before treating the value as an FTP reply.
        return this.replyCode;
    }
}
