/*
 * Writes the public raftrData field of a BaseFragmentModel, the field getOwnProfile reads, using a
 * RaftrData Provider. create and the constructor only keep the provider, and injectMembers hands
 * the provider's current value to the static injectRaftrData, which assigns the field directly.
 */
package com.dorralia.raftr.base;

import com.dorralia.raftr.storage.RaftrData;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class BaseFragmentModel_MembersInjector implements MembersInjector<BaseFragmentModel> {
  private final Provider<RaftrData> raftrDataProvider;

  public BaseFragmentModel_MembersInjector(Provider<RaftrData> raftrDataProvider) {
    this.raftrDataProvider = raftrDataProvider;
  }

  public static MembersInjector<BaseFragmentModel> create(Provider<RaftrData> raftrDataProvider) {
    return new BaseFragmentModel_MembersInjector(raftrDataProvider);
  }

  @Override
  public void injectMembers(BaseFragmentModel instance) {
    // A fresh get is made for each injected instance; sharing depends on the provider.
    injectRaftrData(instance, raftrDataProvider.get());
  }

  public static void injectRaftrData(BaseFragmentModel instance, RaftrData raftrData) {
    instance.raftrData = raftrData;
  }
}
