package gran.app.adapter.external.user;

import gran.app.Config;
import gran.app.adapter.AdapterManager;
import gran.app.adapter.external.SecuredUserAdapter;
import gran.app.session.SessionContext;
import gran.app.session.SessionManager;
import gran.app.slider.Slider;
import gran.cache.Action;
import gran.cache.TaskCacheItem;
import gran.cache.TaskCacheManager;
import gran.cache.UserCacheItem;
import gran.cache.UserCacheManager;
import gran.exception.AuthException;
import gran.exception.BadPasswordException;
import gran.exception.CantCreateUserException;
import gran.exception.CantDeleteUserException;
import gran.exception.GranException;
import gran.exception.LicenseException;
import gran.exception.UserException;
import gran.exception.UsersLimitExceedException;
import gran.model.EmailType;
import gran.model.Prstatus;
import gran.model.User;
import gran.secured.SecuredEmailTypeBean;
import gran.secured.SecuredPrstatusBean;
import gran.secured.SecuredUserBean;

import java.security.SecureRandom;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeSet;

import net.sf.hibernate.Hibernate;
import net.sf.hibernate.Session;
import net.sf.hibernate.Transaction;
import net.sf.hibernate.id.UUIDHexGenerator;

/**
 * Класс ядра логики адаптера управления сущностью "Пользователь".
 */
public class BaseSecuredUserAdapter implements SecuredUserAdapter {

	public BaseSecuredUserAdapter(){
	}
	
	/**
	 * Код инициализации адаптера
	 */
	public boolean init(){
		return true;
	}
	
	public String getDescription() {
		return "Base User Kernel Adapter";
	}
	
	/**
	 * Создание нового пользователя. В базу сохраняется пользователь с "логином", "именем", "пр. статусом" и "руководителем",
	 * "временная зона", "локаль", "организация" и тип рассылки заполняются в соответствии с параметрами руководителя.
	 *		<BR>1. Проверяется, что создающий пользователь имеет доступ к руководителю parent и что пр.статус
	 * руководителя позволяет создавать пользователей с указанным пр.статусом
	 * <BR> 2. Через AuthAdapter созданному пользователю устанавливается случайный пароль
	 *
	 * @param sessionId идентификатор сессии
	 * @param parent "id владельца" (id руководителя), которому принадлежит создаваемый пользователь
	 * @param login "логин" регистрируемого пользователя
	 * @param name "псевдоним" регистрируумого пользователя
	 * @param prstatus "id пр.статуса"
	 * @return идентификатор зарегистрированного пользователя, либо null, если создание не разрешено
	 */
	public String createUserImpl(String sessionId, String parent, String login, String name,
		String prstatus,
		String result		
	) throws GranException{
		SessionContext sc = SessionManager.getInstance().getSessionContext(sessionId);
			
		String userid = null;
		
		User manager = UserCacheManager.getInstance().find(parent).getUser();
		
		boolean allow = sc.allowedByUser(parent);
		if(allow){
	 		// Позволяет ли текущий статус пользователя создавать пользователей с указанным статусом
			ArrayList prstatuslist	= AdapterManager.getInstance().getSecuredPrstatusAdapterManager().getAllChildrenPrstatusList(sessionId, manager.getPrstatus().getId());
			SecuredPrstatusBean prstatusBean = AdapterManager.getInstance().getSecuredFindAdapterManager().findPrstatusById(sessionId, prstatus);
			allow = prstatuslist.contains(prstatusBean) || manager.getPrstatus().getId().equals(prstatus) ;
		}
		

		try{
			Session sess = Config.getInstance().getSessionFactory().openSession();
			User u = null;
			Transaction tr = sess.beginTransaction();
			try{
				Prstatus status = (Prstatus)sess.load(Prstatus.class, prstatus);
				// разрешено ли текущему пользователю создавать таких пользователей
				if(allow){
					
					userid = (String)new UUIDHexGenerator().generate(null,null); 
					u = new User(userid, login, name, status, manager);
					
					if(sc.canAction(Action.editUserCompany)){
						u.setCompany(manager.getCompany());
					}
					
					u.setLocale(manager.getLocale());
					u.setTimezone(manager.getTimezone());
					u.setEmailType((EmailType)sess.load(EmailType.class, "1"));
					
					u.setActive(new Integer(1));
					u.setChildAllowed(new Integer(0));
					sess.save(u);
					sess.flush();
				}
				tr.commit();
			}
			catch(Exception ex){
				tr.rollback();
				throw new CantCreateUserException(ex);
			}finally{
				sess.close();
			}
			
			if(!allow) return null;
			
			String pwd = "p" + Long.toHexString(new SecureRandom().nextLong());
			AdapterManager.getInstance().getAuthAdapterManager().changePassword(u, pwd);
			UserCacheManager.getInstance().invalidateUserAndParents(u.getId());
			return u.getId();
		}
		catch(UserException ex){
			throw ex;
		}
		catch(Exception ex){
			throw new GranException(ex);
		}
	}
	
	/**
	 * Удаление пользователя.
	 * Удаление из базы: ID совпадает с идентификатором пользователя. 
	 * @param sessionId идентификатор сессии
	 * @param id идентификатор пользователя
	 */
	public void deleteUserImpl(String sessionId, String id ) throws GranException{
		// после удаления пользователя надо дернуть кеш, чтобы сбросить кешированные задачи, на которые имелся доступ
		List tasksToRemove = AdapterManager.getInstance().getAclAdapterManager().getDirectAccessList(id);
		
		removeUser(id);
		
		if(tasksToRemove!=null){
			for(Iterator it = tasksToRemove.iterator(); it.hasNext(); )
				TaskCacheManager.getInstance().invalidateAcl(it.next().toString());
		}
	}
	
	/**
	 * Удаление учетной записи пользователя. Удаляется только если поле последнего визита = null (учетная запись не активирована)
	 * и не указан email.
	 * @param sessionId идентификатор сессии
	 * @param id идентификатор пользователя
	 */
	public void cancelUserImpl(String sessionId, String id ) throws GranException{
		SessionContext sc = SessionManager.getInstance().getSessionContext(sessionId);
		SecuredUserBean bean = new SecuredUserBean(id, sc);
		if(bean.getLastVisited()==null && bean.getEmail()==null){ 
			removeUser(id);
		}
	}
	
	private void removeUser(String id)throws GranException{
		try{
			Session sess = Config.getInstance().getSessionFactory().openSession();
			try{
				Transaction tr = sess.beginTransaction();
				User u = null;
				try{
					u = (User)sess.load(User.class, id);							
					sess.delete(u);
					sess.flush();
				}
				catch(Exception ex){
					tr.rollback();
					throw new CantDeleteUserException(u!=null ? u.getName() : "");
				}
				tr.commit();
			}finally{
				sess.close();
				UserCacheManager.getInstance().invalidateUserAndParents(id);
			}
		}
		catch(UserException e){
			throw e;
		}
		catch(Exception e){
			throw new GranException(e.getMessage());
		}	
	}
	
	/**
	 * Изменение пароля.
	 * @param sessionId идентификатор сессии
	 * @param id идентификатор пользователя
	 * @param password1 новый пароль пользователя
	 * @param password2 не используется
	 */
	public void changePasswordImpl(
		String sessionId,
		String id, 
		String password1,
		String password2
	) throws GranException{
		try{
			User u = UserCacheManager.getInstance().find(id).getUser();
			AdapterManager.getInstance().getAuthAdapterManager().changePassword(u, password1);
		}
		catch(Exception e){
			throw new BadPasswordException(e);
		}
	}
	
	/** 
* Изменение сведений о пользователе. 
* <BR>Изменять можно себя (право editUserHimself) и, при наличии права editUserChildren, других пользователей
* из иерархии сессионного пользователя.
* <BR>Изменение свойств происходит согласно правам
* текущего пользователя. Отсутствие прав на изменение свойства означает, что данное свойство остается неизменным.
* <BR>
* @param sessionId идентификатор сессии
* @param id идентификатор пользователя, сведения о котором надо изменить
* @param login "логин" пользователя
* @param name "имя" пользователя
* @param tel телефон пользователя
* @param email e-mail пользователя
* @param smsmail sms-mail пользователя
* @param prstatus идентификатор пр.статуса
* @param manager идентификатор нового руководителя изменяемого пользователя
* @param timezone "Основная временная зона"
* @param locale "локаль"
* @param company "организация"
* @param emailType идентификатор типа рассылки
* @param taskId идентификатор "автоматически подставляемого проекта". Если у пользователя нет доступа к проекту, то создается ACL
* @param expire "срок действия" учетной записи в сутках, либо "" если поле не заполняется
* @param expiredate "срок действия" учетной записи в виде строки, либо "" если не заполняется 
* @param active признак "активность" пользователя
* @throws GranException общая ошибка
*/
	public void updateUserImpl(String sessionId, String id, String 
		login, String name, String tel, String email, String smsmail, String prstatus, 
		String manager, 
		String timezone, String locale, 
		String company,
		String emailType,
		String taskId,
		String expire,
		String expiredate,
		boolean active
	) throws GranException{
		SessionContext sc = SessionManager.getInstance().getSessionContext(sessionId);
		
		try{
			User u = null;
			if(manager!=null){
				if(manager.equals("")) 
	                manager = null;
			}

			if(!sc.canAction(Action.editUserHimself))
			    return;

			if(!sc.getUserId().equals(id)){ //изменение других пользователей
			    if(!sc.canAction(Action.editUserChildren))
			        return;
			}
			
			Session sess = Config.getInstance().getSessionFactory().openSession();
			Transaction tr = sess.beginTransaction();
			String oldManager = null;
			try{
				u = (User)sess.load(User.class, id);
				
				if(u.getManager()!=null) oldManager = u.getManager().getId();
				
				if(sc.allowedByUser(id)){
					// проверить наличие прав на изменение руководителя
					// проверка на принадлежность пользователей к иерархии сессионного пользователя
					if(sc.canAction(Action.editUserManager)){
						if( (manager==null && sc.allowedByUser(id)) || sc.allowedByUser(manager) ){
							if(id.equals(manager))
								throw new GranException("Invalid parent");
							
							if(u.getManager()!=null) u.setManager(manager==null ? null : UserCacheManager.getInstance().find(manager).getUser());
						}
					}

					// изменение всех параметров текущего пользователя
					if(sc.canAction(Action.editUserTimezone)) u.setTimezone(timezone);     
					if(sc.canAction(Action.editUserLocale)) u.setLocale(locale);
					if(sc.canAction(Action.editUserName)) u.setName(name);
					if(sc.canAction(Action.editUserPhone)) u.setTel(tel);        
					if(sc.canAction(Action.editUserEmail)) u.setEmail(email);   
					if(sc.canAction(Action.editUserSMS)) u.setSmsmail(smsmail);   
					if(u.getPrstatus()==null || !u.getPrstatus().getId().equals(prstatus)){
						// пр.статус назначается только в пределах пр.статуса сессионного пользователя
						String sessionPrstatus = UserCacheManager.getInstance().find(sc.getUserId()).getUser().getPrstatus().getId();
						ArrayList assignable = AdapterManager.getInstance().getSecuredPrstatusAdapterManager().getAllChildrenPrstatusList(sessionId, sessionPrstatus);
						SecuredPrstatusBean prstatusBean = AdapterManager.getInstance().getSecuredFindAdapterManager().findPrstatusById(sessionId, prstatus);
						if(sessionPrstatus.equals(prstatus) || assignable.contains(prstatusBean))
							u.setPrstatus((Prstatus)sess.load(Prstatus.class, prstatus));
					}

					// автоматически подставляемый проект
					if(sc.canAction(Action.editUserDefaultProject)){
						if(taskId!=null){
			        		if(u.getDefaultProject()==null || !u.getDefaultProject().getId().equals(taskId)){
								// создадим Acl		
				        		if(!AdapterManager.getInstance().getSecuredAclAdapterManager().isAllowed(sessionId, taskId, u.getId())){
				        			if(AdapterManager.getInstance().getSecuredAclAdapterManager().createAcl(sessionId, taskId, u.getId())!=null){      			
										u.setDefaultProject(TaskCacheManager.getInstance().find(taskId).getTask());
				        			}
				        		}
				        		else{
						            u.setDefaultProject(TaskCacheManager.getInstance().find(taskId).getTask());
				        		}
				        	}
						}
						else u.setDefaultProject(null);
					}

					if(sc.canAction(Action.editUserCompany)) u.setCompany(company);
					if(sc.canAction(Action.editUserEmailType)) u.setEmailType((EmailType)sess.load(EmailType.class, emailType));

					// срок действия
					if(sc.canAction(Action.editUserExpireDate)){
						if(expire!=null && !expire.trim().equals("") && !expire.trim().equals("0")){
								int expireindays = new Integer(expire).intValue();
								long days = (expireindays*24L*60L*60L*1000L);
								long time = System.currentTimeMillis()+days;
								u.setExpireDate(new Timestamp(time));
						}
						else{
							if(!u.getId().equals(sc.getUserId())){
								if(expiredate!=null && !expiredate.trim().equals(""))
									u.setExpireDate(sc.getUser().getDateFormatter().parse(expiredate));
								else u.setExpireDate(null);
					       }
				        }
					}

					// активность
					if(sc.canAction(Action.editUserActive)){
						if(active && u.getActive().intValue()==0){
							u.setActive(new Integer(1));
							sess.flush();
							if (AdapterManager.getInstance().getSecuredUserAdapterManager().getAllowableUserQty(sessionId, u.getManager()!=null?u.getManager().getId():null)<0) throw new UsersLimitExceedException();
						}                                
						else         																		   
							u.setActive(active ? new Integer(1) : new Integer(0) );
					}

					sess.flush();
				}                      
				tr.commit();
			}
			catch(UserException e){
				tr.rollback();
				throw e;
			}
			catch(Exception ex){
				tr.rollback();
				throw new GranException(ex);
			}finally{
				sess.close();
			}
					
			// при изменении родителя не только для данного пользователя, 
			// но и для всех его предшественников должны поменяться цепочки
			if(oldManager!=null && oldManager.equals(manager)) UserCacheManager.getInstance().invalidateUserAndParents(id);
			else if(oldManager!=null) UserCacheManager.getInstance().invalidate(); // переносим ветку
			else UserCacheManager.getInstance().invalidateUser(id); // корень
		}
		catch(UserException e){
			throw e;
		}                           
		catch(Exception e){
			throw new GranException(e);
		}                               
	}
	
	/** 
* Получить список пользователей, которые могут являться руководителями для переносимого пользователя:
* сессионный пользователь и его дочерние пользователи, кроме самого переносимого пользователя и его дочерних пользователей.
* <BR>
* @param sessionId идентификатор сессии
* @param userId идентификатор пользователя, отношения иерархии которого анализируются
* @param loggedUserId идентификатор сессионного пользователя
* @return список пользователей "кому можно перенести"
*/
	public ArrayList getPossibleManagerListImpl( String sessionId, String userId, String loggedUserId, ArrayList result ) throws GranException{
		
		ArrayList coll = new ArrayList();
		ArrayList currentUserAndChildren = AdapterManager.getInstance().getSecuredUserAdapterManager().getUserAndChildrenList(sessionId, userId);
		ArrayList loggedUserAndChildren  = AdapterManager.getInstance().getSecuredUserAdapterManager().getUserAndChildrenList(sessionId, loggedUserId);

    	for(Iterator it = loggedUserAndChildren.iterator(); it.hasNext();) {
    	    SecuredUserBean user = (SecuredUserBean)it.next();
    		if(!currentUserAndChildren.contains(user))
    			coll.add(user);
    	}
        
		return coll;
	}
	
	/**
	 * Проверка доступности пользователя на просмотр. "Доступность" означает наличие цепочки пользователей от сессионного пользователя до данного
	 */
	public boolean viewUserAllowedImpl(String sessionId, String userId, boolean result) throws GranException{
		SessionContext sc = SessionManager.getInstance().getSessionContext(sessionId);

		return AdapterManager.getInstance().getUserAdapterManager().getUserIdChain(sc.getUserId(), userId)!=null;
	}
	
	public Slider getUserListImpl(String sessionId, String managerId, int page, Slider result) throws GranException{
		SessionContext sc = SessionManager.getInstance().getSessionContext(sessionId);		
		try{
			ArrayList list = new SecuredUserBean(managerId, sc).getChildren();
			Slider userSlider = new Slider(new TreeSet(list), 50, managerId, null, null);
			userSlider.setPage(page);
			return userSlider;
		}
		catch(Exception e)
		{
			throw new GranException(e);
		}
	}
	
	/**
	 * Получить рекурсивно список ID пользователей
	 */
	private ArrayList getChildrenIdWithRecursion(String userid, ArrayList coll) throws Exception{
		ArrayList retcoll = coll;
		
		ArrayList childColl = UserCacheManager.getInstance().find(userid).getChildren();
		if(childColl!=null && !childColl.isEmpty()){
			Iterator iter = childColl.iterator();
			while(iter.hasNext()){
				User child = (User)iter.next();
				retcoll.add(child.getId());
				retcoll = getChildrenIdWithRecursion(child.getId(), retcoll);
			}
		}
		
		return retcoll;
	}
	
	/**
	 * Вернуть признак наличия дочерних пользователей
	 */
	public boolean hasChildrenImpl(String sessionId, String userid, boolean result) throws GranException{
		boolean hasChildren = false; 
		try{
			Session sess = Config.getInstance().getSessionFactory().openSession();
			try{
				List children = sess.createQuery("select user from gran.model.User as user where user.manager = :manager")
					.setString("manager", userid)
					.setCacheable(true)
					.list();

				hasChildren = children != null && children.size() > 0;
			}
			catch(Exception ex){
				throw new GranException(ex);
			}finally{
				sess.close();
			}
		}
		catch(Exception e){
			throw new GranException(e);
		}
		
		return hasChildren;
	}
	
	/**
	 * Получить список дочерних пользователей (включая иерархически всех наследников), включая "руководителя"
	 * @param sessionId идентификатор сессии
	 * @param userId идентификатор пользователя
	 * @return список пользователей (SecuredUserBean)
	 */
	public ArrayList getUserAndChildrenListImpl(String sessionId, String userId, ArrayList result) 
		throws GranException{

		SessionContext sc = SessionManager.getInstance().getSessionContext(sessionId);		
		ArrayList retColl = new ArrayList();
	
		try{
			// получить все ID дочерних пользователей
			ArrayList childIdColl = new ArrayList();
			childIdColl.add(userId);
			childIdColl = getChildrenIdWithRecursion(userId, childIdColl);
			
			for(Iterator it = childIdColl.iterator(); it.hasNext();){
				String childId = (String)it.next();
				retColl.add(new SecuredUserBean(childId, sc));
			}
		}                                        
		catch( Exception e ){
			throw new GranException(e);
		}
		return retColl;
	}
	
	/**
	 * Получить список типов рассылки.
	 */
	public ArrayList getEmailTypeListImpl( String sessionId, ArrayList res ) throws GranException{
		SessionContext sc = SessionManager.getInstance().getSessionContext(sessionId);
		ArrayList result = new ArrayList();
		try{
			Session sess = Config.getInstance().getSessionFactory().openSession();
			try{
				List tmp = sess.createQuery("from m in class gran.model.EmailType")
					.setCacheable(true)
					.list();

			    for(Iterator it = tmp.iterator(); it.hasNext(); ) {
			    	EmailType eb = (EmailType)it.next();
			        Hibernate.initialize(eb);
			        result.add( new SecuredEmailTypeBean(eb, sc) );
			    }
			}
			catch(Exception ex){
				throw new GranException(ex);
			}finally{
				sess.close();
			}
		}
		catch(Exception e){
			throw new GranException(e);
		}
		
		return result;
	}
	
	/**
	 * Найти id пользователя, имеющего доступ к задаче, по паре "email" и "имя", затем по email, затем по имени
	 * @param sessionId идентификатор сессии
	 * @param email email искомого пользователя
	 * @param name имя искомого пользователя
	 * @param taskid идентификатор задачи
	 * @return идентификатор пользователя
	 * @throws GranException общая ошибка
	 */	
	public String findUserIdByEmailNameProjectImpl( String sessionId, String email, String name, String taskid, String result ) throws GranException{
		try{
			Session sess = Config.getInstance().getSessionFactory().openSession();
			try{
				try{
					// поиск по emailName подразумевает поиск только одного пользователя
					String userid = findUserByEmailAndName(sess, email, name, taskid);
					
					if(userid==null) userid = findUserByEmail(sess, email, taskid);
					
					if(userid==null) userid = findUserByName(sess, name, taskid);
				
					return userid;
				}
				catch(Exception ex){
					throw new GranException(ex);
				}
			}
			finally{
				sess.close();
			}				
		}
		catch(Exception e){
			throw new GranException(e);
		}
	}
	
	private String findUserByEmailAndName(Session sess, String email, String name, String taskid) throws Exception{
		TaskCacheItem tci = TaskCacheManager.getInstance().find(taskid);
		
		List list = sess.createQuery( "from u in class gran.model.User where u.email=:email and u.name=:name"  )
			.setString("email", email)
			.setString("name", name)
			.setCacheable(true)
			.list();
		Iterator it = list.iterator();

		while( it.hasNext() ){
			User usr = (User)it.next();
			if(tci.hasAccess(usr.getId()))
				return usr.getId();
		}
		
		return null;
	}
	
	private String findUserByEmail(Session sess, String email, String taskid) throws Exception{
		TaskCacheItem tci = TaskCacheManager.getInstance().find(taskid);
		
		List list = sess.createQuery( "from u in class gran.model.User where u.email=?"  )
			.setString(0, email)
			.setCacheable(true)
			.list();
		Iterator it = list.iterator();

		while( it.hasNext() ){
			User usr = (User)it.next();
			if(tci.hasAccess(usr.getId()))
				return usr.getId();
		}
		
		return null;
	}
	
	private String findUserByName(Session sess, String name, String taskid) throws Exception{
		TaskCacheItem tci = TaskCacheManager.getInstance().find(taskid);
		
		List list = sess.createQuery( "from u in class gran.model.User where u.name=?"  )
			.setString(0, name)
			.setCacheable(true)
			.list();
		Iterator it = list.iterator();

		while( it.hasNext() ){
			User usr = (User)it.next();
			if(tci.hasAccess(usr.getId()))
				return usr.getId();
		}
		
		return null;
	}
	
	/**
	 * Получить цепочку пользователей до текущего
	 * @param sessionId идентификатор сессии
	 * @param stopid до какого аккаунта идут звенья цепи
	 * @return полученная цепочка в виде коллекции SecuredUserBean, либо null, если в цепи нет сессионного пользователя
	 * @throws GranException ошибка извлечения цепочки пользователей
	 */
	 public LinkedList getUserChainImpl(String sessionId, String stopid, LinkedList result)
		 throws GranException{

		 SessionContext sc = SessionManager.getInstance().getSessionContext(sessionId);

		 try {
			 LinkedList list = new LinkedList();

			 SecuredUserBean ub = new SecuredUserBean(stopid, sc);		

			 do{
				 list.add(0, ub);

				 ub = ub.getManager();
				 if( ub!=null && ub.getId().equals(sc.getUserId()) ) 
					 return list;
			 }
			 while( ub!=null );

			 return null;
		 }                                        
		 catch( Exception e ){
			 throw new GranException(e);
		 }
	 }
	 
	 /**
	  * Получить id текущего пользователя.
	  * @param sessionId идентификатор сессии
	  * @return ID пользователя
	  * @throws GranException возможны ошибки при попытке извлечения id сессионного пользователя
	  */
	 
	 public String getUserIdImpl(String sessionId, String result) throws GranException{
		SessionContext sc = SessionManager.getInstance().getSessionContext(sessionId);
		return sc.getUserId();
	 }
	
	 /**
	  * Выполнение аутентификации и установка сессии для данного пользователя.<BR>
	  * Алгоритм аутентификации:
	  * <OL>
	  * <LI>Поиск пользователя по логину.
	  * <LI>Проверка пароля через AuthAdapter.
	  * <LI>Создание сессии и запись времени последнего визита.
	  * <LI>Проверка срока действия, активности учетной записи и допустимого количества пользователей.
	  * </OL>
	  * @param login логин пользователя
	  * @param password введенный пароль
	  * @return идентификатор созданной сессии
	  * @throws gran.exception.AuthException аутентификация не пройдена
	  * @throws gran.exception.LicenseException учетная запись или лицензия недействительна
	  * @throws gran.exception.GranException если возбуждена какая-то другая ошибка
	  */
	 public String authenticateImpl(String login, String password, String result) throws GranException
	 {
		String sessionId = null;
		String userId = null;
		try
		{

			Session sess = Config.getInstance().getSessionFactory().openSession();
			Transaction t = sess.beginTransaction();
			try
			{

				List userlist = sess.createQuery("from u in class gran.model.User where user_login=?")
					.setString(0, login)
					.setCacheable(true)
					.list();

				User activeUser = null;
				if( userlist != null && userlist.size() != 0){
					activeUser = (User)userlist.get(0);
					if( activeUser != null ){
						if (!AdapterManager.getInstance().getAuthAdapterManager().authorize(activeUser, password))
							throw new AuthException(activeUser.getLogin());

						userId = activeUser.getId();
						sessionId = SessionManager.getInstance().create(userId);
						activeUser.setLastVisited(new Timestamp(System.currentTimeMillis())); // время захода
						sess.flush();
						t.commit();
					}
				}
				else{
					throw new AuthException(login);
				}
			}
			catch(Exception ex){
				t.rollback();
				throw ex;
			}
			finally{
				sess.close();
			}
			
			// сбросить запись в кеше пользователей, поскольку установка last_visit проходит уже после
			// создания сессии
    		UserCacheManager.getInstance().invalidateUser(userId);

			if (AdapterManager.getInstance().getSecuredUserAdapterManager().getExpireDate(sessionId, userId)<System.currentTimeMillis())
				throw new LicenseException("Your account or license has been expired");

			if (!AdapterManager.getInstance().getUserAdapterManager().getActive(userId))
				throw new LicenseException("Your account has been locked");

			if(AdapterManager.getInstance().getSecuredUserAdapterManager().getAllowableUserQty(sessionId, userId)<0)
				throw new LicenseException("Logged user has too many children");

			return sessionId;
		}
		catch(GranException e){
			if(sessionId!=null) SessionManager.getInstance().remove(sessionId);
			throw e;
		}

		catch(Exception e){           
			if(sessionId!=null) SessionManager.getInstance().remove(sessionId);
			throw new GranException(e);
		}
	 }
	 

	/**
	 * Получение срока действия учетной записи (через иерархию пользователей)
	 * @param sessionId идентификатор сессии
	 * @param id идентификатор пользователя
	 * @return момент окончания срока действия учетной записи в миллисекундах
	 */
	 public long getExpireDateImpl(String sessionId, String id, long result ) throws GranException {
		 // пробегает цепочку пользователей, берет минимальный expiredate.

		 long expireDate = AdapterManager.getInstance().getLicenseAdapterManager().getExpireDate();

		 try { 
			 for(User u = AdapterManager.getInstance().getFindAdapterManager().findUserById(id); u != null; u = u.getManager()) {
				 if (u.getExpireDate() != null && u.getExpireDate().getTime() < expireDate )
					 expireDate = u.getExpireDate().getTime();
			 }
		 }
		 catch(Exception e){
			 throw new GranException(e);
		 }
		 return expireDate;
	 }
	 
	 /**
	  * Получение признака активности учетной записи.
	  */
	 public boolean getActiveImpl ( String sessionId, String userId, boolean result ) throws GranException {
		 return AdapterManager.getInstance().getUserAdapterManager().getActive(userId);
	 }
	 
	 /**
	  * Установки количества пользователей, которых может создать данный пользователь (поле "разрешено создание дочерней записи")
	  * @param sessionId идентификатор сессии
	  * @param userId идентификатор пользователя
	  * @param count количество дочерних пользователей, которых может создать данный пользователь
	  * @throws GranException если непредвиденные ошибки
	  * @throws UsersLimitExceedException если при изменении установки количества пользователей превышен допустимый лимит пользователей
	  */
	 public void setMaximumChildrenAllowedImpl(String sessionId, String userId, Integer count) throws GranException{
		 User u = UserCacheManager.getInstance().find(userId).getUser();
		 Integer chAl = u.getChildAllowed();
		 AdapterManager.getInstance().getUserAdapterManager().setMaximumChildrenAllowed(userId, count);
		 if(AdapterManager.getInstance().getSecuredUserAdapterManager().getAllowableUserQty(sessionId, userId)<0){
			 AdapterManager.getInstance().getUserAdapterManager().setMaximumChildrenAllowed(userId, chAl);
			 throw new UsersLimitExceedException();
		 }
	 }
	 
	 /**
	  * Получить количество пользователей, которых можно создать рекурсивно от данного. Алгоритм расчета:
	  * <br>- пройти цепочку пользователей до данного
	  * <br>- рассчитать доступное количество на каждом шаге с учетом числа единиц лицензии
	  * и "разрешено создание дочерней записи"
	  * <br>- вернуть самое маленькое из них. Если оно <0, то активных пользователей более создавать будет нельзя. 
	  * @param sessionId идентификатор сессии 
	  * @param parentUser идентификатор пользователя, от которого проверяется возможность создания
	  * @return количество пользователей, которых можно создать
	  * @throws GranException
	  */
	 public int getAllowableUserQtyImpl(String sessionId, String parentUser) throws GranException{	   
		 try{
			 int result = 1;
			 Integer units = new Integer(Config.getInstance().getLicenseUnits());
			 for(Iterator it = AdapterManager.getInstance().getUserAdapterManager().getUserChain(null, parentUser).iterator(); it.hasNext();){
				 UserCacheItem uci = (UserCacheItem)it.next();
				 Integer childrenAllowed = uci.getUser().getChildAllowed();
				 int childrenExists = 0;
				 
				 // если "разрешено создание дочерней записи"!=0 или текущий пользователь является последним в цепочке, то
				 // считаем число существующих активных пользователей в его ветке
				 if( (childrenAllowed!=null && childrenAllowed.intValue()!=0) || !it.hasNext() ){
					 ArrayList children = new ArrayList();
				     children.add(uci.getUser().getId());
				     children = getChildrenIdWithRecursion(uci.getUser().getId(), children); // + главный выше
				     for(Iterator it2 = children.iterator(); it2.hasNext();){
				    	 String uId = (String)it2.next();
				    	 if(AdapterManager.getInstance().getUserAdapterManager().getActive(uId))
				    		 childrenExists++;
				     }		        
				 }
				 
				 // надо сравнить и выбрать минимальное значение
				 if(units!=null && units.intValue()!=0)
					 result = result>units.intValue()-childrenExists ? units.intValue()-childrenExists : result;
				 if(childrenAllowed!=null && childrenAllowed.intValue()!=0)
					 result = result>childrenAllowed.intValue()-childrenExists+1 ? childrenAllowed.intValue()-childrenExists+1 : result;
						 
				 if(result<0) break;				
			 }
		         
		 	 return result;
		 }
		 catch(Exception e){                 
		 	 throw new GranException(e);
		 }
	 }
}
