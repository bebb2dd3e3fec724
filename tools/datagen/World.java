class World { static void write(java.io.File d) {} }
