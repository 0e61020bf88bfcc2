/*
 * Id and name pair for countries, operators and top-up types; both are fixed at construction.
 */
package com.elvalio.itelmobiledialer.topup;

class NameID {

	private int id;
	private String name;

	public NameID(int id, String name) {
		this.id = id;
		this.name = name;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

}
