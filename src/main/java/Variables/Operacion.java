/*
 * Holds one operation as a command string and a filter string set by the constructor, plus a
 * numeric id that stays 0 until setIdOperacion assigns it.
 */
package Variables;

public class Operacion {

	private String comando = "";

	private String filtro = "";

	private long lngIdOperacion = 0;

	public Operacion(String strComando, String strFiltro) {
		comando = strComando;
		filtro = strFiltro;
	}

	public String getComando() {
		return comando;
	}

	public void setComando(String strComando) {
		comando = strComando;
	}

	public String getFiltro() {
		return filtro;
	}

	public void setFiltro(String strFiltro) {
		filtro = strFiltro;
	}

	public void setIdOperacion(long lngIdOp) {
		lngIdOperacion = lngIdOp;
	}

	public long getIdOperacion() {
		return lngIdOperacion;
	}
}
