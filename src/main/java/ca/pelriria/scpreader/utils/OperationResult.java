package ca.pelriria.scpreader.utils;

/*
Describes the result of a function.
We can use this to return values without having to rely on exceptions.
 */
public class OperationResult<T> {
	/**
	 * On success, error is null; on failure, result is null.
	 */
	public final boolean success;
	public final T result;
	public final String error;

	private OperationResult(boolean success, T result, String error) {
		this.success = success;
		this.result = result;
		this.error = error;
	}

	public static <T> OperationResult<T> CreateSuccessful(T result) {
		return new OperationResult<>(true, result, null);
	}

	public static <T> OperationResult<T> CreateFailed(String error) {
		return new OperationResult<>(false, null, error);
	}

	/**
	 * getMessage may return null, so a failure built this way can carry a null error.
	 */
	public static <T> OperationResult<T> CreateFailed(Exception e) {
		return new OperationResult<>(false, null, e.getMessage());
	}
}
