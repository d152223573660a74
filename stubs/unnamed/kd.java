// Stand-in for Fresco's DataSources.waitForFinalResult: the fetches here finish at once, so this
// hands back the result or throws the failure.
package unnamed;

import com.facebook.datasource.DataSource;

public class kd {
    public static <T> T a(DataSource<T> dataSource) throws Throwable {
        Throwable failure = dataSource.getFailureCause();
        if (failure != null) {
            throw failure;
        }
        return dataSource.getResult();
    }
}
