/*
 * Holds the four corner points of a quadrilateral, either all at the origin from the no-argument
 * constructor or as given, and offers a static helper that measures the angle at one point from
 * the directions to two others using the dot product.
 */
package com.alvetec.viplibrary

import android.graphics.Point

class VIPQuadrilateral {
    val topLeft: Point
    val topRight: Point
    val bottomLeft: Point
    val bottomRight: Point

    constructor() {
        topLeft = Point()
        topRight = Point()
        bottomLeft = Point()
        bottomRight = Point()
    }

    constructor(topLeft: Point, topRight: Point, bottomLeft: Point, bottomRight: Point) {
        this.topLeft = topLeft
        this.topRight = topRight
        this.bottomLeft = bottomLeft
        this.bottomRight = bottomRight
    }

    companion object {
        // Angle in degrees at anchor between the rays towards p1 and p2
        fun angleAt(anchor: Point, p1: Point, p2: Point): Double {
            val a = Math.hypot(
                (p1.x - anchor.x).toDouble(),
                (p1.y - anchor.y).toDouble()
            )
            val b = Math.hypot(
                (p2.x - anchor.x).toDouble(),
                (p2.y - anchor.y).toDouble()
            )
            val c = (p1.x - anchor.x) * (p2.x - anchor.x) +
                    (p1.y - anchor.y) * (p2.y - anchor.y)
            val product = a * b
            // acos returns 0 to π, so the result is 0 to 180 degrees; e.g. anchor (0,0), p1 (1,0),
            // p2 (0,1) gives c=0, product=1, acos(0)=π/2, so 90; if either point equals the
            // anchor, c/product is 0/0 and the result is NaN.
            val radians = Math.acos(c / product)
            return radians * (180 / Math.PI)
        }
    }
}
