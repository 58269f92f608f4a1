/*
 * A FinanceObject holding a type, an id and an untranslated name: getFinanceId returns the id as
 * stored, while getFinanceName passes the name through T.get on each call.
 */
package eu.valvavia.officemanagement101.company;

import eu.valvavia.officemanagement101.i18n.T;

public class TemporaryFinanceObject implements FinanceObject{

	private Class<?> type;
	private String id;
	private String name;
	
	public TemporaryFinanceObject() {
		
	}
	
	public TemporaryFinanceObject(Class<?> type, String id, String name) {
		this.type = type;
		this.id = id;
		this.name = name;
	}
	
	@Override
	public String getFinanceId() {
		return this.id;
	}

	@Override
	public String getFinanceName() {
		return T.get(this.name);
	}

	public Class<?> getType() {
		return type;
	}

}
