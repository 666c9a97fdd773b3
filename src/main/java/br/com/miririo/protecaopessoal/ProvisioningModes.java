/*
 * Decides whether fully managed mode may be chosen: a null or empty list counts as no restriction,
 * and a list holding only other modes returns false.
 */
package br.com.miririo.protecaopessoal;

import java.util.List;

final class ProvisioningModes {
  private ProvisioningModes() {
  }

  static boolean permitsFullyManaged(List<Integer> allowedModes, int fullyManagedMode) {
    return allowedModes == null || allowedModes.isEmpty() || allowedModes.contains(fullyManagedMode);
  }
}
