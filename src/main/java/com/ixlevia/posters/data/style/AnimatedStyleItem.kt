/*
 * Marker interface that inherits the nullable animation property and adds no members.
 */
package com.ixlevia.posters.data.style

interface AnimatedStyleItem : AnimatedStyle
