/*
 * Empty marker interface that AnimatedStyle extends as its common base.
 */
package com.ixlevia.posters.data.style

interface StyleBase
