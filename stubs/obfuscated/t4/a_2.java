// Stand-in for the outside (obfuscated) interface t4.a_2, which MetadataHolder implements.
package t4;

public interface a_2 {}
