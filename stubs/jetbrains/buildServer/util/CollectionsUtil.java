// Stand-in for the build server's utility library, which is not fetched: only what the plug-in calls.
package jetbrains.buildServer.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class CollectionsUtil {
  public static <T, S> List<T> convertCollection(Collection<? extends S> source, Converter<T, S> converter) {
    List<T> result = new ArrayList<T>(source.size());
    for (S item : source) {
      result.add(converter.createFrom(item));
    }
    return result;
  }
}
