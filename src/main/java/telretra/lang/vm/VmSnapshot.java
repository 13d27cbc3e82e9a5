package telretra.lang.vm;

/** A whole machine state in its serialized form, made by {@link VirtualMachine#snapshot}. */
public record VmSnapshot(byte[] bytes) {
  public VmSnapshot {
    // Cloned on the way in and out, so nobody holding an array can change the snapshot.
    bytes = bytes.clone();
  }

  @Override
  public byte[] bytes() {
    return bytes.clone();
  }

  /** The serialized size in bytes. */
  public long size() {
    return bytes.length;
  }
}
