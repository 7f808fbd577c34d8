package cl.caltalix.cajon;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int fondo = 0x7f060036;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher = 0x7f080066;
  }

  public static final class style {
    private style() {}

    public static int Theme_Cajon = 0x7f0e010f;
  }

  public static final class xml {
    private xml() {}

    public static int file_paths = 0x7f100000;
  }
}
