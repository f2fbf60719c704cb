/*
 * Holds a product's name, alias and flags, and derives a type string from keywords in the name
 * when it is constructed.
 */
package com.lge.media.lgxboom.bluetooth.controller;

public class ProductModel {
	private final String name;
	private final String alias;
	private String type;
	private final boolean selectable;
	private boolean pending;
	private boolean dockable;

	public ProductModel(String name, String alias, boolean selectable) {
		this.name = name;
		this.alias = alias;
		this.type = detectType(name);
		this.selectable = selectable;
		this.pending = false;
		this.dockable = false;
	}

	public ProductModel(String name, String alias, boolean selectable, boolean dockable) {
		this.name = name;
		this.alias = alias;
		this.type = detectType(name);
		this.selectable = selectable;
		this.pending = false;
		this.dockable = dockable;
	}

	public String getName() {
		return name;
	}

	/**
	 * Tests the keywords in fixed order and keeps the first match, so "MINI PORTABLE" gives MINI
	 * and "NP5550" gives NP. Matching is case-sensitive to the listed spellings, so "Micro"
	 * matches nothing. A null name or no match returns the current type, which is null during
	 * construction.
	 */
	public String detectType(String name) {
		String type = this.type;
		if (name != null) {
			if (name.contains("MICRO") || name.contains("micro")) {
				type = "MICRO";
			} else if (name.contains("MINI") || name.contains("Mini")) {
				type = "MINI";
			} else if (name.contains("PORTABLE") || name.contains("Portable")) {
				type = "PORTABLE";
			} else if (name.contains("NP")) {
				type = "NP";
			} else if (name.contains("Docking")) {
				type = "DOCKING";
			}  else if (name.contains("AVR")) {
				type = "AVR";
			} else if (name.contains("PLATE")) {
				type = "PLATE";
			}  else if (name.contains("BAR")) {
				type = "BAR";
			}
			this.type = type;
		}
		return type;
	}

	public String getAlias() {
		return alias;
	}
};
