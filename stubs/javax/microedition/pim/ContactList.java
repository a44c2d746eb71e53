// Stand-in for JSR 75 PIM (javax.microedition.pim), which no package registry serves.
package javax.microedition.pim;

public interface ContactList extends PIMList {
	Contact createContact();
}
