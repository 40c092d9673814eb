import org.junit.After;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/**
 * Base de las pruebas que usan un Entorno en una carpeta temporal; lo para al acabar.
 */
public abstract class ConEntorno {

	@Rule
	public TemporaryFolder carpeta = new TemporaryFolder();
	Entorno e;

	@After
	public void para() throws Exception {
		if (e != null)
			e.para();
	}
}
