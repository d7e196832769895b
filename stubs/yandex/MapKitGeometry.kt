// Stand-in for Yandex MapKit's geometry: a point is its two coordinates.
package com.yandex.mapkit.geometry

class Point(val latitude: Double, val longitude: Double)

/**
 * The points are dropped; MapKit's Polyline keeps them.
 */
class Polyline(points: List<Point>)
