package registrars;

import com.google.mlkit.common.sdkinternal.a_2;

import components.DependencyContainer;
import components.DependencyFactory;

public final class StaticSingletonFactory implements DependencyFactory {
  public StaticSingletonFactory() {}

  @Override // DependencyFactory
  public final Object create(DependencyContainer container) {
    // Ignores the container; the instance comes from the static a_2.a() call.
    return a_2.a();
  }
}
