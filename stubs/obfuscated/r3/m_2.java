// Stand-in for the outside (obfuscated) class r3.m_2: the user metadata MetadataHolder wraps.
package r3;

public class m_2 {}
