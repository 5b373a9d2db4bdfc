// Stand-in of the host platform's API (not the real platform): the link setting (entry) a
// write-back runs over; the plug-ins only hand it back to the base class.
package kd.bos.entity;

public class LinkSetItemElement {
}
