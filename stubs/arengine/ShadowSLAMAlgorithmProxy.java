/*
 * Stand-in for the native AR engine: serves SLAMAlgorithmProxy's cloud anchor replies under
 * Robolectric and keeps them in ArEngine.
 */
package arengine;

import com.lanlefen.common.sdkclient.algproxy.SLAMAlgorithmProxy;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

@Implements(SLAMAlgorithmProxy.class)
public class ShadowSLAMAlgorithmProxy {
    @Implementation
    protected void responseHostResult(long nativeClientHandler, int result, String anchorId, String mapId) {
        ArEngine.keep("hostResult", 0, anchorId.getBytes(StandardCharsets.UTF_8), 0, "status=" + result + " anchor=" + anchorId + " map=" + mapId);
    }

    @Implementation
    protected void responseResolveResult(long nativeClientHandler, int result, float[] pose) {
        ArEngine.keep("resolveResult", 0, null, 0, "status=" + result + " pose=" + Arrays.toString(pose));
    }
}
