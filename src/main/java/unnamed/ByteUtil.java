/*
 * Passes resource bytes through unchanged; the same array comes back.
 */
package unnamed;

public final class ByteUtil {
    // 资源数据以明文发布，不需解码，原样返回
    public static byte[] decode(byte[] data) {
        return data;
    }
}
