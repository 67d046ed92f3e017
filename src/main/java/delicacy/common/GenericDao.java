/*
 * Data-access contract with entities passed as strings: paged, sorted search, lookup by key, save,
 * update, delete and save-or-update.
 */
package delicacy.common;

public interface GenericDao {
	public String find(String query, int start, int limit, String sort) throws Exception;

	public String findUsingKey(String key) throws Exception;

	public String save(String entityData) throws Exception;

	public String update(String entityData) throws Exception;

	public String delete(String key) throws Exception;

	public String saveOrUpdate(String entityData) throws Exception;
}
