/*
 * Plain name and value pair that FastPostHttp adds as an extra request header.
 */
package unique.packagename.http;

public class FastPostHttpHeader {
    public String name;
    public String value;

    public FastPostHttpHeader(String name, String value) {
        this.name = name;
        this.value = value;
    }
}
