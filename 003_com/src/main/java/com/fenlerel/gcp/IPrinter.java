/*
 * Serializable contract for a printer entry: provider, identity and display strings, status,
 * e-mail, owning BaseAccount and URI, plus a list of PrinterItem objects that callers can read,
 * count, append to or replace.
 */
package com.fenlerel.gcp;

import com.fenlerel.office.onlineDocs.accounts.BaseAccount;

import java.io.Serializable;
import java.util.List;

public interface IPrinter extends Serializable {
	public String getProviderName();
	public String getProviderId();
	public int getStatus();
	public String getEmail();
	public int getItemCount();
	BaseAccount getAccount();
	String getUri();
	public List<PrinterItem> getItems();
	public void addItem(PrinterItem item);
	public void setName(String name);
	public String getDescription();
	public String getDisplayName();
	public String getId();
	public void setItems(List<PrinterItem> printerItems);
}
