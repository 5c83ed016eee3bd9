package ma.solutions99.fieldscan;

public final class R {
  private R() {}

  public static final class drawable {
    public static int fieldscan_logo = 2130968576;

    public static int first_scan = 2130968577;

    public static int ic_fieldscan = 2130968584;

    public static int tool_combine = 2130968598;

    public static int tool_sign = 2130968599;

    private drawable() {}
  }

  public static final class style {
    public static int Theme_FieldScan = 2131296266;

    private style() {}
  }

  public static final class xml {
    public static int data_extraction_rules = 2131427328;

    public static int file_paths = 2131427329;

    private xml() {}
  }
}
