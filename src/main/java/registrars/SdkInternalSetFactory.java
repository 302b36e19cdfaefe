package registrars;

import com.google.mlkit.common.sdkinternal.d_2;
import com.google.mlkit.common.sdkinternal.j_2;

import components.DependencyContainer;
import components.DependencyFactory;

public final class SdkInternalSetFactory implements DependencyFactory {
  public SdkInternalSetFactory() {}

  @Override // DependencyFactory
  public final Object create(DependencyContainer container) {
    // Hands d_2 a provider for j_2 rather than an instance obtained here.
    return new d_2(container.getProvider(j_2.class));
  }
}
