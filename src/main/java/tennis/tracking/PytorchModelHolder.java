/*
 * Mutable holder for a single PyTorch module, empty until assigned.
 */
package tennis.tracking;

public final class PytorchModelHolder {
    public org.pytorch.Module module;
}
