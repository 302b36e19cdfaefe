package registrars;

import com.google.mlkit.common.sdkinternal.ExecutorSelector;
import com.google.mlkit.common.sdkinternal.MlKitThreadPool;

import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentFactory;

public final class SdkInternalSetFactory implements ComponentFactory {
  public SdkInternalSetFactory() {}

  @Override // ComponentFactory
  public final Object create(ComponentContainer container) {
    // Hands ExecutorSelector a provider for MlKitThreadPool rather than an instance obtained here.
    return new ExecutorSelector(container.getProvider(MlKitThreadPool.class));
  }
}
