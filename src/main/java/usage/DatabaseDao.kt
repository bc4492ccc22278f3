package usage

/** The per-app usage store; only mobile platforms keep one. */
interface DatabaseDao
