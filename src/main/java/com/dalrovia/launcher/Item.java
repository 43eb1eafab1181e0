/*
 * Holds one grid entry's title, link and price exactly as given, with getters and no checks.
 */
package com.dalrovia.launcher;

public class Item {

	String title;
	String link;
	String price;

	public Item(String title, String link, String price) {
		this.title = title;
		this.link = link;
		this.price = price;
	}

	public String getTitle() {
		return title;
	}

	public String getLink() {
		return link;
	}

	public String getPrice() {
		return price;
	}
}
