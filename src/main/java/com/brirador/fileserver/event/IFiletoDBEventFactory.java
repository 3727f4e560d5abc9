/*
 * Supplies IFiletoDBEvent instances through getInstance; each implementation decides what every
 * call returns.
 */
package com.brirador.fileserver.event;

public interface IFiletoDBEventFactory {
	public IFiletoDBEvent getInstance();
}
