/*
 * Sends requests as DELETE with account credentials; because HttpDelete carries no entity, any
 * params or string body passed in are dropped.
 */
package unique.packagename.http;

import android.support.annotation.NonNull;

import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpRequestBase;

@Deprecated
public class FastPostHttpUserAuthDelete extends FastPostHttpUserAuth {

    @Override
    @NonNull
    protected HttpRequestBase getHttpMethod(String url) {
        return new HttpDelete(url);
    }

}
