/*
 * Keeps an m_2 value in a private property and implements a_2 without declaring any members.
 */
package app.process

import r3.m_2
import t4.a_2

class MetadataHolder(private val userMetadata: m_2) : a_2
