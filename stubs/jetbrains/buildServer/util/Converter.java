// Stand-in for the build server's utility library, which is not fetched: only what the plug-in calls.
package jetbrains.buildServer.util;

public interface Converter<T, S> {
  T createFrom(S source);
}
