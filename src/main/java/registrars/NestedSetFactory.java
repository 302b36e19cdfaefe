package registrars;

import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentFactory;
import com.google.firebase.inject.Provider;
import com.google.mlkit.common.internal.model.zzg;
import com.google.mlkit.common.model.CustomRemoteModel;
import com.google.mlkit.common.model.RemoteModelManager;

public final class NestedSetFactory implements ComponentFactory {
  public NestedSetFactory() {}

  @Override // ComponentFactory
  public final Object create(ComponentContainer container) {
    // Pairs CustomRemoteModel with a provider of its manager; this is the element type
    // SetComponentFactory collects.
    return new RemoteModelManager.RemoteModelManagerRegistration(CustomRemoteModel.class, (Provider) container.getProvider(zzg.class));
  }
}
