/*
 * Supplies a Bus to a ValidationEditText by writing the instance's bus field. injectMembers takes
 * a fresh value from the provider on each call and hands it to injectBus.
 */
package com.dorralia.raftr.views;

import com.squareup.otto.Bus;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class ValidationEditText_MembersInjector implements MembersInjector<ValidationEditText> {
  private final Provider<Bus> busProvider;

  public ValidationEditText_MembersInjector(Provider<Bus> busProvider) {
    this.busProvider = busProvider;
  }

  public static MembersInjector<ValidationEditText> create(Provider<Bus> busProvider) {
    return new ValidationEditText_MembersInjector(busProvider);
  }

  @Override
  public void injectMembers(ValidationEditText instance) {
    injectBus(instance, busProvider.get());
  }

  public static void injectBus(ValidationEditText instance, Bus bus) {
    instance.bus = bus;
  }
}
