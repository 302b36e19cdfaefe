/*
 * Help entry; key and tag together decide equality when queueing.
 */
package com.ixlevia.posters.viewmodel

data class EditorHelp(val key: String, val tag: String?)
