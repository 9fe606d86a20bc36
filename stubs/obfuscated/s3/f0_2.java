// Stand-in for the outside (obfuscated) class s3.f0_2, whose nested c_2 holds one process's
// details: name, pid, importance and whether it is the main process.
package s3;

public final class f0_2 {
  public static final class e_2 {
    public static final class d_2 {
      public static final class a_2 {
        public static final class c_2 {
          private final String name;
          private final int pid;
          private final int importance;
          private final boolean mainProcess;

          private c_2(String name, int pid, int importance, boolean mainProcess) {
            this.name = name;
            this.pid = pid;
            this.importance = importance;
            this.mainProcess = mainProcess;
          }

          public static b_2 a() {
            return new b_2();
          }

          /** The process id. */
          public int c() {
            return pid;
          }

          /** Builds a c_2: e name, d pid, c importance, b main process, a build. */
          public static final class b_2 {
            private String name = "";
            private int pid;
            private int importance;
            private boolean mainProcess;

            public b_2 e(String name) {
              this.name = name;
              return this;
            }

            public b_2 d(int pid) {
              this.pid = pid;
              return this;
            }

            public b_2 c(int importance) {
              this.importance = importance;
              return this;
            }

            public b_2 b(boolean mainProcess) {
              this.mainProcess = mainProcess;
              return this;
            }

            public c_2 a() {
              return new c_2(name, pid, importance, mainProcess);
            }
          }
        }
      }
    }
  }
}
