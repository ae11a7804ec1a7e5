/*
 * Holds one intro screen's colour, title, description and image resource.
 */
package com.evnelia.maker.Models

data class IntroItem (var Color: Int,
                      var Title: String,
                      var Desc: String, var Img:Int)
