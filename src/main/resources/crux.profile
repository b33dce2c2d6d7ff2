# Bundled methods and classes to profile, in the format of ConfigFileReader.load (see README.md).
