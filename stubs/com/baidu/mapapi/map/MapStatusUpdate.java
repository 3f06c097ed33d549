package com.baidu.mapapi.map;

/**
 * Stand-in for the Baidu map SDK (com.baidu.mapapi), which no registry here serves: a change of a map's
 * status.
 */
public class MapStatusUpdate {

	final MapStatus status;

	MapStatusUpdate(MapStatus status) {
		this.status = status;
	}
}
