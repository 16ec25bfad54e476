package org.bralevo.KGIS;

public class KISDaemon{
	int port = 0;

	public KISDaemon(int port){
	}
}
