/*
 * Contract for a script that runs its init or a named function with arguments, reports whether it
 * can run, and reloads; each returns a success flag.
 */
package eu.valvavia.officemanagement101.scripting;

public interface Script {

	public boolean executeInit(Object... objects);

	public boolean executeFunction(String functionName, Object... objects);

	public boolean canExecute();

	public boolean reload();
	
}
